/*
 * Lists prelogin feature flags, each with a distinct integer code: UNKNOWN is 0 and the other
 * seven run from 1 to 7.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class SupportedPreloginFeatures(val value: Int) {
  UNKNOWN(0),
  MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL_ON(1),
  MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL(2),
  MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED(3),
  MYCHART_EPIC_PRELOGIN_MYCHART_COMBINED_RECOVERY(4),
  MYCHART_EPIC_PRELOGIN_USE_SYSTEM_WEBVIEWS_FOR_EXTERNAL_SSO(5),
  MYCHART_EPIC_PRELOGIN_MOBILE_PASSTHROUGH(6),
  MYCHART_EPIC_PRELOGIN_ID_VERIFICATION_OPENID_PROVIDER_CONFIGURED(7)
}
