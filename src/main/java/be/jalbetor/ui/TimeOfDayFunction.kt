package be.jalbetor.ui

/** Function reference to [timeOfDay]. */
private object TimeOfDayFunction : (Long) -> String {
  /**
   * Delegates straight to timeOfDay, so formatting changes belong there.
   */
  override fun invoke(epochMs: Long): String = timeOfDay(epochMs)
}
