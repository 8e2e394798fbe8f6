/*
 * Loads raw Health Connect records for one metric type that has no aggregate metric, turns them
 * into readings and publishes them for the sync. persistRecords fills the caller's readings list
 * in place. Only a non-empty list is stored in resultsByType, together with its newest time and a
 * false value written under the sync-flag key.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import epic.mychart.android.library.externalaccounts.shared.healthdata.FlowsheetSyncTask
import epic.mychart.android.library.utilities.PreferenceStore
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

internal class FallbackMetricLoadCoroutine(
	private val readingKey: String?,
	private val recordClass: KClass<out Record>,
	private val metricType: Int,
	private val client: HealthConnectClient,
	private val cache: HashMap<String, *>,
	private val rangeType: Int,
	private val context: Context,
	private val accountName: String?,
	private val accountId: String,
	private val labelByType: Map<Int, String>,
	private val readings: MutableList<Any>,
	private val lastTime: Long,
	private val manualEntry: Boolean,
	private val resultsByType: MutableMap<Int, List<*>>
) {
	suspend operator fun invoke() {
		// If the load or the error handler yields null, the call returns here and leaves readings
		// and the shared map untouched.
		val loaded = try {
			// A null or blank key selects the range-based load driven by rangeType; any other key
			// goes to loadRecords.
			if (readingKey.isNullOrBlank()) {
				HealthConnectUtils.loadRecordsFallback(rangeType, recordClass, metricType, client, cache)
			} else {
				HealthConnectUtils.loadRecords(recordClass, metricType, client, readingKey, cache)
			}
		}
		catch (exception: Exception) {
			// Cancellation is rethrown so that the surrounding async job is cancelled, not treated
			// as a load failure.
			if (exception is CancellationException) {
				throw exception
			}
			// The error handler may still supply readings to persist
			HealthConnectUtils.handleFallbackError(context, exception, accountName, metricType, accountId)
		} ?: return

		val newestTime = HealthConnectUtils.persistRecords(
			loaded = loaded,
			metricType = metricType,
			metricLabel = labelByType[metricType],
			readings = readings,
			lastTime = lastTime,
			manualEntry = manualEntry,
		)

		// If persisting added nothing, no results, last-reading time or flag are written for this
		// metric.
		if (readings.isNotEmpty()) {
			resultsByType[metricType] = readings
			FlowsheetSyncTask.saveTemporaryLastReading(accountId, metricType, newestTime)
			PreferenceStore.putBoolean(HealthConnectUtils.getSyncFlagKey(accountId, metricType), false)
		}
	}
}
