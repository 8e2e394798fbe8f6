/*
 * Lists the one-byte User Data result codes and gives each a readable debugMessage for logging.
 * SUCCESS is 0x01 here, not 0x00.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

enum class UserDataResponseCode(val value: UByte) {
    SUCCESS(0x01u),
    OP_CODE_NOT_SUPPORTED(0x02u),
    INVALID_PARAMETER(0x03u),
    OPERATION_FAILED(0x04u),
    USER_NOT_AUTHORIZED(0x05u);

    val debugMessage get() = when(this) {
        SUCCESS -> "Operation Successful"
        OP_CODE_NOT_SUPPORTED -> "Op Code Not Supported"
        INVALID_PARAMETER -> "Invalid Parameter"
        OPERATION_FAILED -> "Operation Failed"
        USER_NOT_AUTHORIZED -> "User Not Authorized"
    }

    companion object
}
