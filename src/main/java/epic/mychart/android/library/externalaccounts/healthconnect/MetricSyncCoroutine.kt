/*
 * Starts one async load job in scope for each metric type, then suspends until all of them finish.
 * When the mapper supplies an aggregate metric, the job uses the aggregate loader; otherwise it
 * uses the record-only loader. Every job shares the client, cache and resultsByType map but gets
 * its own readings list and last-reading time. The deferreds list belongs to the caller and is
 * only appended to, so jobs already in it are awaited as well. The returned list holds one Unit
 * per awaited job.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper
import epic.mychart.android.library.externalaccounts.shared.healthdata.FlowsheetSyncTask
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class MetricSyncCoroutine(
	private val metricTypes: IntArray,
	private val readingKeys: Map<Int, String>,
	private val accountId: String,
	private val deferreds: ArrayList<Deferred<Unit>>,
	private val client: HealthConnectClient,
	private val cache: HashMap<String, *>,
	private val rangeType: Int,
	private val context: Context,
	private val accountName: String?,
	private val labelByType: Map<Int, String>,
	private val isManualEntry: Boolean,
	private val resultsByType: MutableMap<Int, List<*>>
) {
	suspend operator fun invoke(scope: CoroutineScope): List<Unit> {
		for (metricType in metricTypes) {
			val readingKey = readingKeys[metricType]
			// A type the mapper cannot map to a record class gets no job, so nothing is loaded or
			// published for it.
			val recordClass = FlowsheetMetricMapper.getRecordClass(metricType) ?: continue
			val lastTime = FlowsheetSyncTask.getLastReadingTime(accountId, metricType)
			// A new list per type keeps each job's readings separate, because that same list
			// object is later stored in resultsByType.
			val readings = mutableListOf<Any>()

			val metric = FlowsheetMetricMapper.getAggregateMetric(metricType)
			if (metric != null) {
				deferreds.add(
					scope.async {
						MetricLoadCoroutine(
							readingKey = readingKey,
							recordClass = recordClass,
							metricType = metricType,
							client = client,
							cache = cache,
							metric = metric,
							rangeType = rangeType,
							context = context,
							accountName = accountName,
							accountId = accountId,
							labelByType = labelByType,
							readings = readings,
							lastTime = lastTime,
							manualEntry = isManualEntry,
							resultsByType = resultsByType
						)()
					}
				)
			}
			else {
				deferreds.add(
					scope.async {
						FallbackMetricLoadCoroutine(
							readingKey = readingKey,
							recordClass = recordClass,
							metricType = metricType,
							client = client,
							cache = cache,
							rangeType = rangeType,
							context = context,
							accountName = accountName,
							accountId = accountId,
							labelByType = labelByType,
							readings = readings,
							lastTime = lastTime,
							manualEntry = isManualEntry,
							resultsByType = resultsByType
						)()
					}
				)
			}
		}

		// awaitAll resumes once every deferred completes and throws if any of them failed,
		// including a cancellation rethrown by a loader.
		return deferreds.awaitAll()
	}
}
