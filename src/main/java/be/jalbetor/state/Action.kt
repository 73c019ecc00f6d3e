/*
 * Defines the three action values; nothing here chooses between them.
 */
package be.jalbetor.state

enum class Action { NONE, FIRE, CANCEL }
