/*
 * Converts milliseconds to whole seconds, dropping the remainder, and switches to the long form
 * from 3600 s: 3661000 ms gives 3661 s, shown as "1:01:01".
 */
package formatting

/** Clock text for a player position: 65000 ms gives "01:05", an hour or more "1:01:05"; unknown (negative) "00:00". */
fun formatTime(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}
