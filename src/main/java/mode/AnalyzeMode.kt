package mode

enum class AnalyzeMode {
    // drops frames while one is in flight
    NORMAL,
    /**
     * Hands every frame to the detector, even while one is pending.
     */
    CONTINUOUS
}
