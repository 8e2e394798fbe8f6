package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext

/**
 * Represents a web session event.
 */
class WebSessionEvent private constructor(
	/**
	 * The session event type.
	 */
	val eventType: SessionEventType,
	val userContext: UserContext?,
	val patientContext: PatientContext?,
	val encounterContext: EncounterContext? = null,

	/**
	 * The website URL.
	 */
	val websiteUrl: String? = null,

	/**
	 * True if this is a prelogin event.
	 */
	val isPrelogin: Boolean = false
) {

	/**
	 * Values that represent session event types.
	 */
	enum class SessionEventType {
		/**
		 * Preload the initial site data for prelogin actions.
		 */
		PRELOAD_INITIAL_SITE_DATA,

		/**
		 * Initialize the session.
		 */
		INIT_SESSION,

		/**
		 * Switch to a new context.
		 */
		SWITCH_CONTEXT,

		/**
		 * Clean up the session.
		 */
		CLEANUP_SESSION,

		/**
		 * Clean up the session followed by a logout.
		 */
		LOGOUT_CLEANUP_SESSION,

		/**
		 * Keep the session alive.
		 */
		KEEP_ALIVE,

		/**
		 * Set up logout.
		 */
		SET_UP_LOGOUT,

		/**
		 * Clear the session context.
		 */
		CLEAR_SESSION_CONTEXT,

		/**
		 * Synchronize the session context.
		 */
		SYNCHRONIZE_SESSION_CONTEXT,

		/**
		 * Synchronize the encounter context.
		 */
		SYNCHRONIZE_ENCOUNTER_CONTEXT
	}

	/**
	 * The constructor is private, so these factories are the only way to build an event. Only
	 * preloadInitialSiteData sets websiteUrl and isPrelogin to true. Every other event leaves
	 * websiteUrl null and isPrelogin false.
	 */
	companion object {
		/**
		 * Creates a keep alive session event.
		 *
		 * @param userContext The user context.
		 * @return A keep alive session event.
		 */
		fun keepAlive(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			// Each context-bearing factory requires a user context. Patient and encounter contexts
			// may be null and are passed through unchanged.
			return WebSessionEvent(SessionEventType.KEEP_ALIVE, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates a clean up session event.
		 *
		 * @param userContext		The user context.
		 * @param patientContext	The patient context.
		 * @return A clean up session event.
		 */
		fun cleanupSession(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			return WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates a clean up session event followed by a logout.
		 *
		 * @return A clean up session event.
		 */
		fun logoutCleanupSession(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			return WebSessionEvent(SessionEventType.LOGOUT_CLEANUP_SESSION, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates a switch context session event.
		 *
		 * @param userContext	The user context.
		 * @return A switch context session event.
		 */
		fun switchContext(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			return WebSessionEvent(SessionEventType.SWITCH_CONTEXT, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates an initialize session event.
		 *
		 * @param userContext	The user context.
		 * @return An initialize session event.
		 */
		fun initSession(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			return WebSessionEvent(SessionEventType.INIT_SESSION, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates a synchronize session context event.
		 *
		 * @param userContext	The user context.
		 * @return A synchronize session context event.
		 */
		fun synchronizeSessionContext(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			return WebSessionEvent(SessionEventType.SYNCHRONIZE_SESSION_CONTEXT, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates a synchronize encounter context event.
		 *
		 * @param userContext	The user context.
		 * @return A synchronize encounter context event.
		 */
		fun synchronizeEncounterContext(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?): WebSessionEvent {
			return WebSessionEvent(SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT, userContext, patientContext, encounterContext)
		}

		/**
		 * Creates a clear session context event.
		 *
		 * @return A clear session context event.
		 */
		fun clearSessionContext(): WebSessionEvent {
			// This is the only event with no contexts at all, so consumers must handle a null
			// userContext, patientContext and encounterContext.
			return WebSessionEvent(SessionEventType.CLEAR_SESSION_CONTEXT, null, null, null)
		}

		/**
		 * Creates a preload initial site data session event.
		 *
		 * @return A preload initial site data session event.
		 */
		fun preloadInitialSiteData(websiteUrl: String): WebSessionEvent {
			// A prelogin event has no user yet, so every context is null and the website URL is
			// the only input.
			return WebSessionEvent(SessionEventType.PRELOAD_INITIAL_SITE_DATA, null, null, null, websiteUrl, true)
		}
	}
}
