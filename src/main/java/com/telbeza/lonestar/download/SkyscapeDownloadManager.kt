/*
 * Downloads and installs a title's content bundle through the Android DownloadManager, driving a
 * fixed chain of steps. The chain is: fetch the product manifest, compare local and remote edition
 * manifest versions, enqueue the zip, poll its progress, verify and extract it, then save the
 * edition manifest that later version checks read. Every step reads and updates the current
 * download entity kept in PrefUtils, which holds the DownloadManager id and a numeric status,
 * while the inherited progress value suppresses repeated progress reports. File and URL names all
 * come from buildZipBaseName, whose edition depends on receipts, serial or voucher purchases, or
 * the title's sample. Each step reports to the rest of the app through broadcast intents.
 */
package com.telbeza.lonestar.download

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import com.telbeza.Lonestar.fmcc.R
import com.telbeza.lonestar.StandaloneApplication
import com.telbeza.lonestar.models.DownloadEntity
import com.telbeza.lonestar.remote.util.AppStorage
import com.telbeza.lonestar.remote.util.FileUtils
import com.telbeza.lonestar.remote.util.ZipUtils
import com.telbeza.lonestar.util.AppPrefs as PrefUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SkyscapeDownloadManager : ProgressWatchdog() {

    private  val TAG = "SkyscapeDownloadManager"
    /**
     * DownloadManager service shared by enqueueDownload and every query that filters on the stored
     * download id.
     */
    private  val downloadManager =
        StandaloneApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Path segment of every remote URL this class builds.
     */
    private  val productUuid = StandaloneApplication.getAppContext().getString(R.string.productUUID)
    /**
     * Prefix of every zip and manifest name, and the whole name of the product manifest.
     */
    private  val productKeyName = StandaloneApplication.getAppContext().getString(R.string.product_key_name)


    /**
     * Parses each file in <base>/<cusId>/Receipts as JSON and takes the part of productId after
     * its last dot. Later files overwrite earlier results, so the edition comes from the last file
     * that listFiles returns. Any read, parse or missing-key error is logged and gives null. An
     * existing but empty folder also gives null.
     */
    private fun getReceiptEdition(cusId: String): String? {
        val receiptTargetDir =
            AppStorage.getBaseDirPath(StandaloneApplication.getAppContext()) + File.separator + cusId + File.separator + "Receipts"

        try {
            var editionName: String? = null // Initialize editionName
            val dir = File(receiptTargetDir)

            if (dir.exists() && dir.isDirectory) {
                val files = dir.listFiles()

                if (files != null && files.isNotEmpty()) {
                    for (file in files) {
                        val content = FileUtils.readFile(StandaloneApplication.getAppContext(), file.absolutePath)
                        val jsonObject = JSONObject(content)
                        val productId = jsonObject.getString("productId")
                        // For example "x.y.ed20a" gives "ed20a", which the next lines map to
                        // "ed20". A productId with no dot gives index -1 + 1 = 0, so the whole
                        // string is kept.
                        editionName = productId.substring(productId.lastIndexOf(".") + 1)
                        if (editionName == "ed16a") {
                            editionName = "ed16"
                        } else if (editionName == "ed20a")
                            editionName = "ed20"
                    }
                }
                return editionName
            }
        } catch (e: Exception) {
            android.util.Log.e("TAG", "Error in reading: ${e.localizedMessage}")
        }

        return null
    }

    /**
     * Returns only the file name, not the full path, of the first regular file in listFiles order
     * whose name contains both zipName and ".manifest". Both checks are substring matches. Returns
     * null when the folder is missing or nothing matches.
     */
    private fun findManifestFile(folderPath: String, zipName: String): String? {
        val folder = File(folderPath)

        if (folder.exists() && folder.isDirectory) {
            val files = folder.listFiles()

            for (file in files) {
                if (file.isFile) {
                    val fileName = file.name
                    // Check if file name contains "zipName" and ".manifest"
                    if (fileName.contains(zipName) && fileName.contains(".manifest")) {
                        return fileName
                    }
                }
            }
        }

        return null
    }

    /**
     * True when the Receipts folder has at least one entry of any kind. A missing folder or an
     * error gives false, and this result decides whether the title counts as accessible.
     */
    private fun hasReceipts(cusId: String): Boolean {
        val receiptTargetDir =
            AppStorage.getBaseDirPath(StandaloneApplication.getAppContext()) + File.separator + cusId + File.separator + "Receipts"
        try {
            val dir = File(receiptTargetDir)
            if (dir.exists() && dir.isDirectory) {
                val files = dir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    return true
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("TAG", "Error in reading: ${e.localizedMessage}")
        }
        return false
    }

    /**
     * Compares, in whole KiB, the zip on disk with the total size DownloadManager reports for the
     * stored id. Both values are truncated by integer division. For example, 2,049,000 and
     * 2,048,500 bytes both become 2000, so the zip counts as complete. A missing cursor row
     * throws, and the catch turns that into false.
     */
    private fun isZipComplete(): Boolean {
        val entity = PrefUtils.getCurrentDownloadEntity()
        var contentLength = 0
        var deviceLength = 0
        try {
            val zipURI =
                StringBuilder().append(StandaloneApplication.getAppContext().getExternalFilesDir(null)?.path)
                    .append(File.separator).append(buildZipBaseName()).append(".zip").toString()
            val zipFile = File(zipURI)

            val q: DownloadManager.Query = DownloadManager.Query()
            // With no entity the query filters on id 0.
            q.setFilterById(entity?.getDownloadId() ?: 0)
            val cursor: Cursor = downloadManager.query(q)
            cursor.moveToFirst()
            contentLength = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            cursor.close()

            contentLength /= 1024
            // A missing zip has length 0, so it fails the comparison whenever the reported size is
            // at least 1 KiB.
            deviceLength = (zipFile.length() / 1024).toString().toInt()

            if (deviceLength < contentLength) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Clears the indices-available flag before anything else, so the title is not treated as
     * indexed until install runs again. The file is saved under the same zip name in the app's
     * external files folder, where isZipComplete, verifyZipFile and extractTitleZip look for it.
     */
    private fun enqueueDownload() {
        PrefUtils.setIndicesAvailable(false)
        // File.separator doubles as the URL path separator here.
        val zipURL =
            "http://download.content.example/download/ota/lonestar/$productUuid${File.separator}${
                buildZipBaseName()
            }.zip"
        val zipDestinationName = "${buildZipBaseName()}.zip"


        val uri: android.net.Uri = Uri.parse(zipURL)
        val request: DownloadManager.Request = DownloadManager.Request(uri)

// Enable downloads over both mobile data and Wi-Fi
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setAllowedOverMetered(true)
        request.setAllowedOverRoaming(true)
// Set requirement to download regardless of the device state (charging or idle)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresCharging(false)
            request.setRequiresDeviceIdle(false)
        }
        request.setTitle(StandaloneApplication.getAppContext().getString(R.string.longName))
        request.setDestinationInExternalFilesDir(
            StandaloneApplication.getAppContext(),
            null,
            zipDestinationName
        )
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        // The returned id is stored on the current entity; all later status and progress queries
        // filter on it. With a null entity no id is saved.
        val id: Long = downloadManager.enqueue(request)
        val currentDownloadEntity = PrefUtils.getCurrentDownloadEntity()
        currentDownloadEntity?.setDownloadId(id)
        PrefUtils.setCurrentDownloadEntity(currentDownloadEntity)
    }

    /**
     * Chooses the edition in this order: receipts, then the edition saved for a serial or voucher
     * purchase, then the title's current edition.
     */
    private fun getEditionName(): String? {
        return if (hasReceipts(getCustomerId())) {
            getReceiptEdition(getCustomerId())
        } else if (isSerialOrVoucherPurchase()) {
            PrefUtils.getPurchasedEdition()
        } else {
            PrefUtils.getCurrentDownloadEntity().getTitle()?.currentEdition
        }
    }


    /**
     * Builds "<productKeyName>.<edition>", for example "key.ed20". With title access the edition
     * comes from getEditionName, otherwise from the title's sample. Every call re-reads receipts
     * and preferences, so the name follows changes in purchase state.
     */
    private fun buildZipBaseName(): String {
        val editionName =
            if (hasAccessToTitle()) {
                getEditionName()
            } else {
                PrefUtils.getCurrentDownloadEntity()?.getTitle()?.sample
            }
        return "${productKeyName}.${editionName}"
    }

    /**
     * Reads the edition manifest saved by downloadTitleEditionManifest from the root folder chosen
     * by customer and access. It removes newlines, trims characters up to the space, and parses a
     * Long, so "42\n" gives 42. A missing file, empty text, IO error or non-numeric text gives
     * null.
     */
    private fun readManifestVersion(): Long? {
        val manifestFileLocation =
            AppStorage.getRootDirPath(StandaloneApplication.getAppContext(), getCustomerId(), hasAccessToTitle())
        try {
            val manifestFilePath = findManifestFile(manifestFileLocation, buildZipBaseName())
            if (manifestFilePath == null) return null
            val manifestData = FileUtils.readFile(
                StandaloneApplication.getAppContext(),
                manifestFileLocation + File.separator + manifestFilePath
            )
            val strContent = manifestData.replace("\n", "")
            Log.i(TAG, "manifestContent :: $strContent")
            val version = strContent.trim { it <= ' ' }
            return if ("" == version) null else version.toLong()
        } catch (ex: IOException) {

        } catch (ex: NumberFormatException) {
            Log.e(TAG, "Exception :: $ex")
        }
        return null
    }

    /**
     * Reads the remote edition manifest in one request and returns its trimmed text as a Long. A
     * network error, empty body or non-numeric text gives null.
     */
    private fun fetchRemoteManifestVersion(): Long? {
        var strContent = ""
        try {
            val manifestURL = URL(
                "http://download.content.example/download/ota/lonestar/$productUuid${File.separator}${
                    buildZipBaseName()
                }.manifest"
            )
            val bytes = manifestURL.readBytes()
            strContent = String(bytes)
        } catch (ex: MalformedURLException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return if ("" == strContent) null else strContent.trim().toLongOrNull()
    }

    private fun getCustomerId(): String {
        return PrefUtils.getCustomerId()
    }

    /**
     * Access means receipts or a serial or voucher purchase. It selects both the edition naming in
     * buildZipBaseName and the root folder passed to AppStorage.
     */
    private fun hasAccessToTitle(): Boolean {
        return hasReceipts(getCustomerId()) || isSerialOrVoucherPurchase()
    }

    private fun isSerialOrVoucherPurchase(): Boolean {
        return PrefUtils.getSerialNumberAvailable() || PrefUtils.getVoucherBasedPurchase()
    }

    /**
     * On the IO dispatcher, streams the edition manifest into the root folder under the zip base
     * name, replacing any earlier copy. That saved copy is what readManifestVersion later compares
     * with the remote one. Any exception gives false, and no broadcast is sent.
     */
    internal suspend fun downloadTitleEditionManifest(): Boolean {
        return withContext(Dispatchers.IO) {
            val manifestURL = "http://download.content.example/download/ota/lonestar/" +
                    "$productUuid${File.separator}${buildZipBaseName()}.manifest"
            val manifestDestinationLocation = AppStorage.getRootDirPath(
                StandaloneApplication.getAppContext(),
                getCustomerId(),
                hasAccessToTitle()
            ) + File.separator + "${buildZipBaseName()}.manifest"
            try {
                val url = URL(manifestURL)
                val connection = url.openConnection()
                connection.connect()
                val manifestInput: InputStream = connection.getInputStream()
                val fileSize = connection.getContentLength()
                val manifestFile = File(manifestDestinationLocation)
                // The file is recreated empty because the stream below opens in append mode.
                if (manifestFile.exists()) {
                    manifestFile.delete()
                }
                manifestFile.createNewFile()
                var total = 0
                val data = ByteArray(1024)
                var count = 0
                var progress = 0
                val outputStream = FileOutputStream(manifestDestinationLocation, true)
                // Stops once the reported content length is reached or the stream ends. A length
                // of -1 (unknown) reads until end of stream.
                while ((fileSize < 0 || total < fileSize) && count != -1) {
                    count = manifestInput.read(data)
                    if (count > -1) {
                        outputStream.write(data, 0, count)
                        total += count
                        // The percentage is only tracked locally and never sent anywhere.
                        val value = (total * 100 / fileSize).toInt()
                        // don't publish progress
                        if (value > progress) {
                            progress = value
                        }
                    }
                }
                outputStream.flush()
                outputStream.close()
                manifestInput.close()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }


    /**
     * Watchdog hook that broadcasts the PAUSED action.
     */
    override fun onTimeout() {
        Log.d(TAG, "downloadPaused()")
        val intent = Intent()
        intent.action = "com.telbeza.lonestar.action.PAUSED"
        StandaloneApplication.getAppContext().sendBroadcast(intent)
    }

    /**
     * Works the same way as downloadTitleEditionManifest, but for the product-wide manifest, which
     * it stores in the base folder. Unlike that method, it broadcasts its result for both success
     * and failure. downloadTitle stops when this returns false.
     */
    internal suspend fun downloadTitleManifest(): Boolean {
        return withContext(Dispatchers.IO) {
            val manifestURL = "http://download.content.example/download/ota/lonestar/" +
                    "$productUuid${File.separator}$productKeyName.manifest"
            val manifestDestinationLocation =
                AppStorage.getBaseDirPath(StandaloneApplication.getAppContext()) + File.separator + "$productKeyName.manifest"
            var result: Boolean
            try {
                val url = URL(manifestURL)
                val connection = url.openConnection()
                connection.connect()
                val manifestInput: InputStream = connection.getInputStream()
                val fileSize = connection.getContentLength()
                val manifestFile = File(manifestDestinationLocation)
                if (manifestFile.exists()) {
                    manifestFile.delete()
                }
                manifestFile.createNewFile()
                var total = 0
                val data = ByteArray(1024)
                var count = 0
                var progress = 0
                val outputStream = FileOutputStream(manifestDestinationLocation, true)
                while ((fileSize < 0 || total < fileSize) && count != -1) {
                    count = manifestInput.read(data)
                    if (count > -1) {
                        outputStream.write(data, 0, count)
                        total += count
                        val value = (total * 100 / fileSize).toInt()
                        // don't publish progress
                        if (value > progress) {
                            progress = value
                        }
                    }
                }
                outputStream.flush()
                outputStream.close()
                manifestInput.close()
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
                result = false
            }
            notifyManifestDownloadStatus(result)
            result
        }
    }

    /**
     * Watchdog hook that broadcasts the RESUMED action.
     */
    override fun onRetry() {
        Log.d(TAG, "downloadResumed()")
        val intent = Intent()
        intent.action = "com.telbeza.lonestar.action.RESUMED"
        StandaloneApplication.getAppContext().sendBroadcast(intent)
    }

    /**
     * Takes percentages from downloadTitleProgress, where -1 means the download is gone or failed.
     * Any other value is broadcast, sets entity status 4 and is stored as the watchdog progress.
     * Reaching 100 hands over to onExtractionCompleted.
     */
    fun updateDownloadProgress(progress: Int) {
        if (progress == -1) {
            notifyDownloadCancelled()
            //obviously notify listeners and return.
            return
        }
        // A value equal to the stored progress does nothing, including the step at 100, so
        // repeated polls with no change send no broadcasts.
        if (getProgress() == progress) return

        val intent = Intent()
        intent.putExtra("DOWNLOAD_PROGRESS", progress)
        intent.action = "com.telbeza.lonestar.action.DOWNLOAD_PROGRESS"
        StandaloneApplication.getAppContext().sendBroadcast(intent)
        //update current download entity
        val currentDownloadEntity = PrefUtils.getCurrentDownloadEntity()
        currentDownloadEntity.setStatus(4)
        PrefUtils.setCurrentDownloadEntity(currentDownloadEntity)

        Log.d(TAG, "updateDownloadProgress() : $progress")
        setProgress(progress)
        if (progress == 100) {
            onExtractionCompleted()
        }
    }

    /**
     * Sets status 5 on success or 2 on failure and broadcasts ZIP_PROGRESS with the matching
     * EXTRACT_STATUS extra. Both branches load the same entity.
     */
    fun notifyExtractComplete(isSuccess: Boolean) {
        Log.d(TAG, "extractComplete() : $isSuccess")
        val intent = Intent()
        val entity = if (isSuccess) {
            intent.putExtra("EXTRACT_STATUS", "EXTRACT_STATUS_COMPLETE")
            PrefUtils.getCurrentDownloadEntity()
        } else {
            intent.putExtra("EXTRACT_STATUS", "EXTRACT_STATUS_FAILED")
            PrefUtils.getCurrentDownloadEntity()
        }
        entity.setStatus(if (isSuccess) 5 else 2)
        PrefUtils.setCurrentDownloadEntity(entity)
        intent.action = "com.telbeza.lonestar.action.ZIP_PROGRESS"
        StandaloneApplication.getAppContext().sendBroadcast(intent)
    }

    /**
     * Polls DownloadManager for the stored id until the download finishes or becomes unusable,
     * passing each result to updateDownloadProgress. The total is read until it becomes positive,
     * then kept. The loop ends after a 100 or a -1.
     */
    internal suspend fun downloadTitleProgress() {
        withContext(Dispatchers.IO) {
            val entity = PrefUtils.getCurrentDownloadEntity()
            val q = DownloadManager.Query()
            q.setFilterById(entity.getDownloadId())
            var keepMonitoring = true
            var total: Long = 0
            var progress = 0
            while (keepMonitoring) {
                try {
                    val c: Cursor = downloadManager.query(q)
                    if (c.moveToFirst()) {
                        // While the total is still 0 and bytes are 0, the last branch computes 0.0
                        // / 0 = NaN, which converts to 0.
                        if (total <= 0) total =
                            (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                .toDouble()).toLong()

                        val current: Long =
                            (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).toDouble()).toLong()

                        // Equal positive totals mean the download is complete; a total of 0 never
                        // counts as complete.
                        if (current == total && total > 0) {
                            progress = 100
                            keepMonitoring = false
                        } else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            progress = -1
                        } else {
                            // For example 1,250,000 of 5,000,000 bytes gives 25.
                            progress = (current * 100.0 / total).toInt()
                        }
                    } else {
                        // A missing row, such as after the download was removed, is treated like a
                        // failure.
                        progress = -1
                    }
                    c.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    progress = -1
                }
                updateDownloadProgress(progress)
                // a failed, removed or unreadable download is cancelled once and no longer watched
                if (progress == -1) keepMonitoring = false
            }
        }
    }

    /**
     * Broadcasts the product manifest result as a boolean extra.
     */
    fun notifyManifestDownloadStatus(isSuccess: Boolean) {
        Log.d(TAG, "manifestDownloadStatus() : $isSuccess")
        val intent = Intent()
        intent.putExtra("MANIFEST_DOWNLOAD_STATUS", isSuccess)
        intent.action = "com.telbeza.lonestar.action.TITLEMANIFEST_DOWNLOAD"
        StandaloneApplication.getAppContext().sendBroadcast(intent)
    }


    /**
     * Returns the DownloadManager status for the stored id, or -1 when the query finds no row, for
     * example when no id was stored and id 0 is used.
     */
    fun getDownloadStatus(): Int {
        val entity = PrefUtils.getCurrentDownloadEntity()
        val q: DownloadManager.Query = DownloadManager.Query()
        q.setFilterById(entity?.getDownloadId() ?: 0)
        val cursor: Cursor = downloadManager.query(q)
        var status = -1
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
            when (status) {
                DownloadManager.STATUS_FAILED -> {
                }

                DownloadManager.STATUS_PENDING -> {

                }

                DownloadManager.STATUS_PAUSED -> {
                }

                DownloadManager.STATUS_RUNNING -> {

                }

                DownloadManager.STATUS_SUCCESSFUL -> {

                }
            }
        }
        cursor.close()
        return status
    }

    /**
     * Broadcasts EXTRACT_STATUS_PROGRESS and sets status 3 before extracting. It unpacks the
     * downloaded zip into the root folder, which prepareDirectory sets up first. Finally it
     * reports the result through notifyExtractComplete.
     */
    internal suspend fun extractTitleZip(): Boolean {
        return withContext(Dispatchers.IO) {
            Log.d(TAG, "extractTitleZip()")
            val intent = Intent()
            intent.putExtra("EXTRACT_STATUS", "EXTRACT_STATUS_PROGRESS")
            intent.action = "com.telbeza.lonestar.action.ZIP_PROGRESS"
            StandaloneApplication.getAppContext().sendBroadcast(intent)
            //update current download entity
            val currentDownloadEntity = PrefUtils.getCurrentDownloadEntity()
            currentDownloadEntity.setStatus(3)
            PrefUtils.setCurrentDownloadEntity(currentDownloadEntity)
            val fileURI =
                StringBuilder().append(StandaloneApplication.getAppContext().getExternalFilesDir(null)?.path)
                    .append(File.separator).append(buildZipBaseName()).append(".zip").toString()
            val destURI =
                AppStorage.getRootDirPath(StandaloneApplication.getAppContext(), getCustomerId(), hasAccessToTitle())
            FileUtils.prepareDirectory(destURI)
            val isSuccess = try {
                ZipUtils.extract(StandaloneApplication.getAppContext(), fileURI, destURI)
                //delete zip file after extraction
                FileUtils.deleteFile(fileURI)
                true
            } catch (e: Exception) {
                Log.e(TAG, "extractTitle()" + e.message)
                false
            }
            notifyExtractComplete(isSuccess)
            isSuccess
        }
    }

    /**
     * True when there is no readable local version, such as on a first install, or when the remote
     * version is higher. Local 3 and remote 4 give true. Local 4 with no remote version gives
     * false, so a network failure does not start a download.
     */
    internal suspend fun isEditionUpdate(): Boolean {
        return withContext(Dispatchers.IO) {
            val localManifestVersion = readManifestVersion()
            val remoteManifestVersion = fetchRemoteManifestVersion()
            localManifestVersion == null || remoteManifestVersion != null && remoteManifestVersion > localManifestVersion
        }
    }


    /**
     * Clears the watchdog's pending flag before broadcasting CANCELLED.
     */
    fun notifyDownloadCancelled() {
        Log.d(TAG, "downloadCancelled")
        setPending(false)
        val intent = Intent()
        intent.action = "com.telbeza.lonestar.action.CANCELLED"
        StandaloneApplication.getAppContext().sendBroadcast(intent)
    }




    /**
     * Runs when progress reaches 100. It broadcasts DOWNLOADED and sets status 1. If
     * DownloadManager still reports the download as running it stops there; otherwise it checks
     * the zip and either starts extraction or cancels.
     */
    fun onExtractionCompleted() {
        Log.d(TAG, "extractionCompleted()")
        val intent = Intent()
        intent.action = "com.telbeza.lonestar.action.DOWNLOADED"
        StandaloneApplication.getAppContext().sendBroadcast(intent)

        //update current download entity
        val currentDownloadEntity = PrefUtils.getCurrentDownloadEntity()
        currentDownloadEntity.setStatus(1)
        PrefUtils.setCurrentDownloadEntity(currentDownloadEntity)

        if (getDownloadStatus() == DownloadManager.STATUS_RUNNING) {
            Log.i(TAG, "DownloadManager.STATUS_RUNNING")
        } else {
            if (verifyZipFile()) {
                extractTitle()
            } else {
                notifyDownloadCancelled()
            }

        }


    }

    /**
     * Runs in GlobalScope, so the sequence outlives its caller. It needs a successful product
     * manifest download, skips the rest if a download is already running, and marks status 5
     * without downloading when isEditionUpdate finds nothing newer. Otherwise it enqueues the zip
     * and polls it to the end.
     */
    fun downloadTitle() {
        GlobalScope.launch {
            if (!downloadTitleManifest()) return@launch
            if (getDownloadStatus() == DownloadManager.STATUS_RUNNING) return@launch
            if (!isEditionUpdate()) {
                PrefUtils.setCurrentDownloadEntity(PrefUtils.getCurrentDownloadEntity().apply { setStatus(5) })
                return@launch
            }
            enqueueDownload()
            downloadTitleProgress()
        }

    }


    /**
     * Runs extraction and then the edition manifest download in order. The extraction result is
     * not checked, so the manifest is fetched even after a failed extraction.
     */
    fun extractTitle() {
        Log.d(TAG, "extractTitle()")
        GlobalScope.launch {
            extractTitleZip()
            downloadTitleEditionManifest()
        }

    }


    /**
     * Marks the indices of the unpacked title available once its index list is on disk.
     */
    fun install(indicesAvailable: Boolean) {
        // Looks for <root>/<zip base name>/meta/indexlist.json; the flag is set only when the
        // caller passes true and that file exists.
        val indexList = File(
            AppStorage.getRootDirPath(StandaloneApplication.getAppContext(), getCustomerId(), hasAccessToTitle()),
            buildZipBaseName() + File.separator + "meta" + File.separator + "indexlist.json"
        )
        PrefUtils.setIndicesAvailable(indicesAvailable && indexList.exists())
    }

    /**
     * Starts polling whatever download id is already stored, without enqueueing a new download.
     */
    fun setupProgress() {
        GlobalScope.launch {
            downloadTitleProgress()
        }
    }


    /**
     * Sets status 1 and returns true only when the zip exists and isZipComplete passes. Otherwise
     * it sets status 2 and returns false. The entity is saved on every path.
     */
    fun verifyZipFile(): Boolean {
        val entity = PrefUtils.getCurrentDownloadEntity()
        val fileURI =
            StringBuilder().append(StandaloneApplication.getAppContext().getExternalFilesDir(null)?.path)
                .append(File.separator).append(buildZipBaseName()).append(".zip").toString()
        if (FileUtils.fileExists(fileURI)) {
            if (isZipComplete()) {
                entity?.setStatus(1)
                PrefUtils.setCurrentDownloadEntity(entity)
                return true
            }
            entity?.setStatus(2)
            PrefUtils.setCurrentDownloadEntity(entity)
        } else {
            entity?.setStatus(2)
        }
        PrefUtils.setCurrentDownloadEntity(entity)
        return false
    }


}
