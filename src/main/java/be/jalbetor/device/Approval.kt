/*
 * Pairing approval results, mapped by DeviceApi from success, 404, 401 and every other failure.
 */
package be.jalbetor.device

enum class Approval {
    APPROVED,
    UNKNOWN_CODE,
    REFUSED,
    UNREACHABLE,
}
