package be.jalbetor.device

/** What the server says about a stored credential. */
sealed interface WhoAmI {
    /** The credential is still admitted; [label] is the device name it was issued under. */
    data class Enrolled(val label: String) : WhoAmI

    /** The server refused the credential. */
    data object Refused : WhoAmI

    /** No verdict could be obtained; [why] carries a short reason. */
    data class Unreachable(val why: String) : WhoAmI
}
