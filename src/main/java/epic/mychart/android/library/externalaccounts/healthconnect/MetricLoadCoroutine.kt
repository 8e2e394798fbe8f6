/*
 * Loads one metric type that has an aggregate metric and publishes its readings in the same way as
 * the record-only loader. Without a reading key it asks loadAggregates for values over rangeType.
 * With a key it loads the matching records and converts them with buildReadings. Either result
 * goes to persistAggregates, which fills readings and returns the newest time.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.Record
import epic.mychart.android.library.externalaccounts.shared.healthdata.FlowsheetSyncTask
import epic.mychart.android.library.utilities.PreferenceStore
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

internal class MetricLoadCoroutine(
	private val readingKey: String?,
	private val recordClass: KClass<out Record>,
	private val metricType: Int,
	private val client: HealthConnectClient,
	private val cache: HashMap<String, *>,
	private val metric: AggregateMetric,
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
		val loaded = try {
			if (readingKey.isNullOrBlank()) {
				HealthConnectUtils.loadAggregates(metric, recordClass, metricType, rangeType, client, cache)
			} else {
				// Both branches must produce the same type, because loaded feeds persistAggregates
				// either way.
				val records = HealthConnectUtils.loadRecords(recordClass, metricType, client, readingKey, cache)
				HealthConnectUtils.buildReadings(records, metric, client)
			}
		}
		catch (exception: Exception) {
			// Rethrowing keeps cancellation of the sync from being routed into handleLoadError.
			if (exception is CancellationException) {
				throw exception
			}
			// The error handler may still supply readings to persist
			HealthConnectUtils.handleLoadError(context, exception, accountName, metricType, accountId)
		} ?: return

		// newestTime is whatever persistAggregates returns. It is saved only when readings gained
		// entries.
		val newestTime = HealthConnectUtils.persistAggregates(
			loaded = loaded,
			metric = metric,
			recordClass = recordClass,
			metricType = metricType,
			metricLabel = labelByType[metricType],
			readings = readings,
			lastTime = lastTime,
			isManualEntry = manualEntry,
		)

		if (readings.isNotEmpty()) {
			// Each job writes only the key for its own metricType, so jobs for different types do
			// not overwrite each other's entries.
			resultsByType[metricType] = readings
			FlowsheetSyncTask.saveTemporaryLastReading(accountId, metricType, newestTime)
			PreferenceStore.putBoolean(HealthConnectUtils.getSyncFlagKey(accountId, metricType), false)
		}
	}
}
