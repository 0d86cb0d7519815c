/*
 * Keeps each player's promotion exposure history in PromotionPreference as nested JSON of
 * location, then id, then seq, then an array of exposure timestamps, plus a separate map from seq
 * to end date. updateHistory first prunes seqs whose end date is more than 30 days older than the
 * exposure time. It then appends the exposure time under each promotion's location and under the
 * player or character id chosen by its exposureType, and saves the result. migrateHistory moves
 * old-format history, which is keyed by id and seq without a location, into this structure; it
 * fetches all promotions to learn each seq's location. All writes go through the addHistory
 * overloads, under the playerId read from the session on each access.
 */
package com.zalvovan.uiview.contents.internal.promotion

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * 프로모션 히스토리 관리 매니저.
 * 다음 히스토리가 관리된다.
 * <pre>
 * - history : (location).(id).(seq) 아래에 (promotion 노출 일시1), (promotion 노출 일시2) 배열 형태로 되어있음
 * - end date : seq 별 종료 일시
 * </pre>
 */
internal object PromotionHistoryManager {
    // 30 days
    private const val HISTORY_KEEP_PERIOD = 30 * 24 * 60 * 60 * 1000L

    private val TAG = PromotionHistoryManager::class.java.name

    // 프로모션 정보 local 저장을 위한 preference
    internal val promotionPreference: PromotionPreference by lazy {
        // Built on first use, so ActivityManager must already hold an application context when the
        // preference is first touched.
        val context = ActivityManager.getInstance().applicationContext
        PromotionPreference.with(context)
    }

    // 세션의 플레이어 아이디, 없으면 빈 문자열
    internal val playerId: String
        get() {
            // Read fresh on every access, so a player change in the session redirects later reads
            // and writes to that player's stored data.
            val session = SessionImpl.getInstance()
            return session.playerID ?: ""

        }

    /**
     * 새로운 웹뷰 히스토리를 업데이트한다.
     * 아래 내용이 수행된다.
     * <pre>
     * - end date 가 만료된 히스토리는 삭제
     * - promotionList 의 end date 를 로컬 저장
     * - 해당 위치, promotion 별로 노출일시 저장
     * </pre>
     *
     * @param webViewHistory 기존 웹뷰 히스토리
     * @param promotionList 서버로부터 수신된 새로운 promotion list
     * @param exposedDate 노출일시
     */
    fun updateHistory(webViewHistory: JSONObject, promotionList: List<PromotionData>,
                      exposedDate: Long) {
        Log.d(TAG, "updateHistory")

        // Pruning edits webViewHistory in place and stores it, together with the updated end
        // dates, before any new timestamp is appended.
        removeExpiredHistory(webViewHistory, promotionList, exposedDate)

        val characterId = NetworkExtensionCache.getInstance().get("NMCharacterID")
        // Only "PID" and "CID" map to an id; any other exposureType, or an id that is null or
        // empty, makes the loop skip that promotion.
        val idMap = hashMapOf("PID" to playerId, "CID" to characterId)

        for (promotion in promotionList) {
            val location = promotion.location.toString()
            val seq = promotion.seq.toString()

            val id = idMap[promotion.exposureType]

            if (id.isNullOrEmpty()) {
                continue
            }

            // Each call appends one timestamp, so two exposures of the same promotion leave two
            // entries in its array.
            addHistory(webViewHistory, location, id, seq, exposedDate)
        }

        // Stored under playerId even when entries inside are keyed by the character id.
        promotionPreference.setHistory(playerId, webViewHistory)
        Log.d(TAG, "webViewHistory updated : \n$webViewHistory")
    }

    /**
     * 히스토리에서 만료된 항목 삭제
     *
     * @param webViewHistory 웹뷰 히스토리
     * @param promotionList 프로모션 목록
     * @param exposedDate 노출일시
     */
    private fun removeExpiredHistory(webViewHistory: JSONObject,
                                     promotionList: List<PromotionData>, exposedDate: Long) {
        Log.d(TAG, "removeExpiredHistory")
        // {seq -> end_date} 매핑된 json
        val webViewEndDates = promotionPreference.getEndDate(playerId)

        for (promotion in promotionList) {
            // Every listed promotion overwrites its seq's stored end date, and seqs no longer
            // listed stay in the map until they expire.
            webViewEndDates.put(promotion.seq.toString(), promotion.endDate)
        }

        val seqs = webViewEndDates.keys()
        while (seqs.hasNext()) {
            val seq = seqs.next()

            // A missing end date reads as 0, so such a seq expires once exposedDate passes
            // 2,592,000,000 ms, which is 30 days.
            if (exposedDate > webViewEndDates.optLong(seq) + HISTORY_KEEP_PERIOD) {
                // An expired seq is removed under every location and id, since any of them may
                // hold it.
                val locations = webViewHistory.keys()
                while (locations.hasNext()) {
                    val locationHistory = webViewHistory.optJSONObject(locations.next())

                    val categories = locationHistory?.keys()

                    if (categories != null) {
                        while (categories.hasNext()) {

                            val category = locationHistory.optJSONObject(categories.next())
                            category?.remove(seq)
                        }
                    }
                }

                // Also dropping the seq from the end-date map keeps it from being checked again on
                // later updates.
                seqs.remove()
                Log.d(TAG, "removed $seq")
            }
        }

        promotionPreference.setHistory(playerId, webViewHistory)
        promotionPreference.setEndDate(playerId, webViewEndDates)

        Log.d(TAG, "removeExpiredHistory complete webViewEndDates : $webViewEndDates")
        Log.d(TAG, "removeExpiredHistory complete webViewHistorys : $webViewHistory")
    }

    /**
     * 이전 버전의 히스토리 포맷 마이그레이션
     */
    fun migrateHistory() {
        Log.d(TAG, "migrateHistory")

        val oldHistory1 = promotionPreference.getOldHistory1(playerId)
        val oldHistory2 = promotionPreference.getOldHistory2(playerId)

        // Returns before any network call when neither old format has data, so old data is only
        // deleted after a migration succeeds.
        if (oldHistory1.length() == 0 && oldHistory2.length() == 0) {
            Log.d(TAG, "oldHistory not exist")
            return
        }

        Log.d(TAG, "oldHistory1 : $oldHistory1")
        Log.d(TAG, "oldHistory2 : $oldHistory2")

        // The current history is read now and the migrated entries are merged into this copy in
        // the callback.
        val webViewHistory = promotionPreference.getHistory(playerId)

        // If the request fails or its response does not parse, the old history is left stored, so
        // a later migrateHistory call tries again.
        PromotionNetwork.requestAllPromotion { result, responseString ->

            if (!result.isSuccess) {
                Log.w(TAG, "!result.isSuccess")
                return@requestAllPromotion
            }

            val promotionListValue = PromotionData.parseList(responseString ?: "") ?: run {
                Log.w(TAG, "promotionList == null")
                return@requestAllPromotion
            }

            // Old entries carry no location, so this map supplies one, e.g. promotion seq 12 at
            // location 3 moves old dates for "12" under "3"; for a duplicate seq, the later entry
            // in priority order wins.
            val seqLocationMap = HashMap<String, String>()
            for (promotion in promotionListValue) {
                seqLocationMap[promotion.seq.toString()] = promotion.location.toString()
            }

            if (oldHistory1.length() != 0) {
                // oldHistory1 holds seq-to-dates data for the current player, so nesting it under
                // playerId gives it the same id, seq, dates shape as oldHistory2; it replaces any
                // playerId entry already there.
                oldHistory2.put(playerId, oldHistory1)
            }

            val ids = oldHistory2.keys()
            while (ids.hasNext()) {
                val id = ids.next()
                val oldIdHistory = oldHistory2.optJSONObject(id)
                val seqs = oldIdHistory.keys()
                while (seqs.hasNext()) {
                    val seq = seqs.next()
                    val dates = oldIdHistory.optJSONArray(seq) ?: continue

                    // Seqs the server no longer returns have no known location; they are left out
                    // of the new history but still deleted with the old data.
                    val location = seqLocationMap[seq] ?: continue
                    addHistory(webViewHistory, location, id, seq, dates)
                }
            }

            Log.d(TAG, "history migrated : $webViewHistory")

            // 마이그레이션 히스토리 저장
            promotionPreference.setHistory(playerId, webViewHistory)

            // 이전 히스토리 삭제
            promotionPreference.removeOldHistory(playerId)
        }
    }

    /**
     * 히스토리에 노출일시를 추가한다.
     *
     * @param webViewHistory 웹뷰 히스토리
     * @param exposedDate 노출일시
     */
    private fun addHistory(webViewHistory: JSONObject, location: String, id: String,
                           seq: String, exposedDate: Long) {
        // Wrapping the single timestamp in an array lets both overloads share one insertion path.
        val dates = JSONArray()
        dates.put(exposedDate)

        addHistory(webViewHistory, location, id, seq, dates)
    }

    /**
     * 히스토리에 날짜를 추가한다.
     * @param webViewHistory 웹뷰 히스토리
     * @param dates 노출일들
     */
    private fun addHistory(webViewHistory: JSONObject, location: String, id: String, seq: String,
                           dates: JSONArray) {

        // Missing levels are created in turn, e.g. the first exposure t for location "2", id "abc"
        // and seq "7" yields {"2":{"abc":{"7":[t]}}}.
        if (!webViewHistory.has(location)) {
            webViewHistory.put(location, JSONObject())
        }

        val locationHistory = webViewHistory.optJSONObject(location)!!

        if (!locationHistory.has(id)) {
            locationHistory.put(id, JSONObject())
        }

        val categoryHistory = locationHistory.optJSONObject(id)
        if (!categoryHistory.has(seq)) {
            categoryHistory.put(seq, JSONArray())
        }

        val promotionHistory = categoryHistory.optJSONArray(seq)!!

        // Dates are appended after existing ones with no duplicate check, and optLong stores any
        // non-numeric old entry as 0.
        for (ii in 0 until dates.length()) {
            promotionHistory.put(dates.optLong(ii))
        }
    }
}
