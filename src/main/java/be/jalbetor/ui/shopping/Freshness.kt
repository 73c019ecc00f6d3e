/*
 * Declares three freshness levels, LIVE, CACHED and NONE, with no behaviour attached.
 */
package be.jalbetor.ui.shopping

enum class Freshness { LIVE, CACHED, NONE }
