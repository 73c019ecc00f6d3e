/*
 * Names the screens AppRoot switches between; the app starts on HOME.
 */
package be.jalbetor.ui

enum class Screen { HOME, DIAGNOSTICS, SHOPPING }
