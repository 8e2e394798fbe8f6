/*
 * Maps numeric observation codes to named observation kinds, each paired with a dataType value.
 * Lookups go through fromCode, which scans all entries and returns null when none matches;
 * fromBytes reads one Int from a ByteReader and hands it to fromCode.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

/**
 * code is distinct across all entries, so fromCode finds at most one match; dataType is not
 * distinct, e.g. 0x7D05 is shared by four rate entries and 0x7D69 by four pressure entries, so it
 * cannot identify an entry by itself.
 */
enum class HealthObservationType(
    val code: UInt,
    val dataType: Int,
) {
    MDC_ATTR_PT_HEIGHT(code = 0x109DCu, dataType = 0x7D00),
    MDC_ATTR_PT_WEIGHT(code = 0x109DFu, dataType = 0x7D01),
    MDC_ATTR_PT_LBM(code = 0x10A29u, dataType = 0x7D02),

    MDC_ECG_HEART_RATE(code = 0x24182u, dataType = 0x7D05),
    MDC_PULS_RATE(code = 0x2480Au, dataType = 0x7D05),
    MDC_PULS_OXIM_PULS_RATE(code = 0x2481Au, dataType = 0x7D05),
    MDC_PULS_RATE_NON_INV(code = 0x2482Au, dataType = 0x7D05),

    MDC_PRESS_BLD(code = 0x24A00u, dataType = 0x7D69),
    MDC_PRESS_BLD_SYS(code = 0x24A01u, dataType = 0x7D07),
    MDC_PRESS_BLD_DIA(code = 0x24A02u, dataType = 0x7D08),
    MDC_PRESS_BLD_MEAN(code = 0x24A03u, dataType = 0x7D69),
    MDC_PRESS_BLD_NONINV(code = 0x24A04u, dataType = 0x7D69),
    MDC_PRESS_BLD_NONINV_SYS(code = 0x24A05u, dataType = 0x7D07),
    MDC_PRESS_BLD_NONINV_DIA(code = 0x24A06u, dataType = 0x7D08),
    MDC_PRESS_BLD_NONINV_MEAN(code = 0x24A07u, dataType = 0x7D69),

    MDC_SAT_O2(code = 0x24B34u, dataType = 0x7D0A),
    MDC_TEMP(code = 0x24B48u, dataType = 0x7D06),
    MDC_TEMP_BODY(code = 0x24B5Cu, dataType = 0x7D06),
    MDC_PULS_OXIM_SAT_O2(code = 0x24BB8u, dataType = 0x7D0A),
    MDC_RESP_RATE(code = 0x2500Au, dataType = 0x7D09),
    MDC_FLOW_AWAY_EXP_FORCED_PEAK(code = 0x25408u, dataType = 0x7D11),
    MDC_VOL_AWAY_EXP_FORCED_1S(code = 0x2540Au, dataType = 0x7D10),

    MDC_CONC_GLU_VEN(code = 0x2705Cu, dataType = 0x7D0C),
    MDC_CONC_GLU_GEN(code = 0x27114u, dataType = 0x7D0C),
    MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD(code = 0x271B8u, dataType = 0x7D0C),
    MDC_CONC_GLU_VENOUS_WHOLEBLOOD(code = 0x271C0u, dataType = 0x7D0C),
    MDC_CONC_GLU_UNDETERMINED_WHOLEBLOOD(code = 0x2726Cu, dataType = 0x7D0C),

    MDC_MASS_BODY_ACTUAL(code = 0x2E140u, dataType = 0x7D01),
    MDC_LEN_BODY_ACTUAL(code = 0x2E144u, dataType = 0x7D00),
    MDC_BODY_FAT(code = 0x2E14Cu, dataType = 0x7D04),
    MDC_RATIO_MASS_BODY_LEN_SQ(code = 0x2E150u, dataType = 0x7D03),
    MDC_VOL_AWAY_EXP_FORCED_CAPACITY(code = 0x2E200u, dataType = 0x7D0F);

    companion object {
        /**
         * Linear search over entries; e.g. 0x2480Au returns MDC_PULS_RATE, while 0x12345u returns
         * null.
         */
        fun fromCode(code: UInt): HealthObservationType? {
            return entries.find { it.code == code }
        }

        fun fromBytes(array: ByteReader): HealthObservationType? {
            // toUInt keeps the bit pattern, so a negative read such as -1 becomes 0xFFFFFFFFu,
            // which matches no entry and yields null.
            val code = array.readInt().toUInt()
            return fromCode(code)
        }
    }
}
