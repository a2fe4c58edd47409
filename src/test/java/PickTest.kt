/*
 * Robolectric tests that drive the plugin through the stub Flutter classes. pick attaches the
 * plugin to a real test activity and sends "pick". It then copies the given files into external
 * storage, served by Docs, and answers the started picker with their uris. Finally it renders the
 * picker intents, the answers and any toast as text. check writes the files named by short specs,
 * replaces each path in that text with the file's contents, and asserts how the text ends.
 */
import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.*
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import filepicker.FilePickerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.*
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The same authority that DocumentHelper.toFilePath recognizes.
 */
const val AUTHORITY = "com.android.externalstorage.documents"

/** Stands in for the device's storage documents: "primary:<name>" is <name> in external storage. */
class Docs : ContentProvider() {
    /**
     * The volume before ':' is ignored, so "primary:a" is the file a in external storage.
     */
    private fun file(uri: Uri) = File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).substringAfter(':'))

    override fun onCreate() = true

    override fun getType(uri: Uri) = if (file(uri).isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"

    /**
     * Returns a single row holding only the requested columns; any other column comes back as
     * null.
     */
    override fun query(uri: Uri, columns: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(columns).apply {
        val file = file(uri)
        val row = mapOf(Document.COLUMN_MIME_TYPE to getType(uri), Document.COLUMN_DISPLAY_NAME to file.name, Document.COLUMN_SIZE to file.length())
        addRow(columns!!.map(row::get))
    }

    override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The host's part: sends `pick` with the args, answers the picker with the files and tells what happened. */
fun pick(args: String, files: List<File>): String {
    // "type=media,sizeLimit=1,extensions=image/png;image/jpeg" gives the String "media", the Long
    // 1 and a two-item list; "true"/"false" become Booleans, and parts without '=' are dropped.
    val arguments = args.split(',').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        key to if (key == "extensions") value.split(';') else value.toBooleanStrictOrNull() ?: value.toLongOrNull() ?: value
    }
    Robolectric.setupContentProvider(Docs::class.java, AUTHORITY)
    val activity = Robolectric.setupActivity(Activity::class.java)
    val messenger = BinaryMessenger()
    val binding = ActivityPluginBinding(activity)
    FilePickerPlugin().run {
        onAttachedToEngine(FlutterPluginBinding(activity.application, messenger))
        onAttachedToActivity(binding)
    }
    val answers = mutableListOf<Any?>()
    messenger.getValue("filepicker").onMethodCall(MethodCall("pick", arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode $errorMessage $errorDetails" }
        override fun notImplemented() {}
    })

    // Each file or directory is copied under its own name, overwriting; directories get a tree uri
    // and files a document uri.
    val uris = files.map {
        it.copyRecursively(File(Environment.getExternalStorageDirectory(), it.name), true)
        (if (it.isDirectory) DocumentsContract::buildTreeDocumentUri else DocumentsContract::buildDocumentUri)(AUTHORITY, "primary:" + it.name)
    }
    // data is set only for exactly one uri; with more, the uris go in clipData, headed by the
    // first.
    val data = Intent().setData(uris.singleOrNull())
    if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    val started = shadowOf(activity).nextStartedActivityForResult
    // No files means RESULT_CANCELED; if the plugin started no activity, nothing is delivered.
    started?.let { binding.onActivityResult(it.requestCode, if (files.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data) }
    // Reporter posts answers to the main looper, so this idles it up to 50 times, 20 ms apart,
    // until an answer arrives.
    repeat(50) { if (answers.isEmpty()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(20) } }

    // The second read catches any picker started after the result was delivered.
    val pickers = listOfNotNull(started?.intent, shadowOf(activity).nextStartedActivityForResult?.intent).map { intent ->
        val extras = intent.extras?.let { e -> e.keySet().associateWith { e.get(it).let { v -> (v as? Array<*>)?.toList() ?: v } } }
        "picker ${intent.action} ${intent.type} $extras\n"
    }
    return pickers.joinToString("") + "answers $answers" + (ShadowToast.getTextOfLatestToast()?.let { "\ntoast $it" } ?: "")
}

@RunWith(RobolectricTestRunner::class)
class PickTest {
    /**
     * Spec files are written here first, and pick then copies them to external storage.
     */
    private val dir = RuntimeEnvironment.getApplication().filesDir

    /** Run by the README. */
    @Test
    fun run() = println(pick(System.getProperty("args", ""), System.getProperty("files", "").split(',').filter(String::isNotEmpty).map(::File)))

    /** Checks the output's end for files "name:text" or "name/", each copy's path given as its text. */
    private fun check(expected: String, args: String, vararg files: String) = pick(args, files.map {
        // "a:hi" writes a with text hi, "d/" makes a directory, and a bare "b" holds its own name.
        // Any path token ending at a space, comma, ] or } is replaced by that file's text.
        File(dir, it.substringBefore(':')).apply { if (it.endsWith('/')) mkdir() else writeText(it.substringAfter(':')) }
    }).replace(Regex("/[^ ,\\]}]+")) { File(it.value).takeIf(File::isFile)?.readText() ?: it.value }.let { assertTrue(it, it.endsWith(expected)) }

    /**
     * Four uris are delivered, with b twice, and the expected answer holds only the copies of b
     * and a, shown by their text.
     */
    @Test
    fun files() = check("answers [[b, a]]", "count=2", "b", "a", "b", "c")

    /**
     * The copy of "hi" gives size 2, and the ':' in the uri is encoded as %3A.
     */
    @Test
    fun any() = check("answers [[{name=a, size=2, path=hi, uri=content://$AUTHORITY/document/primary%3Aa}]]", "type=any", "a:hi")

    /**
     * With sizeLimit=1, a (1 byte) is expected as its copy's path and b (2 bytes) as its uri.
     */
    @Test
    fun mediaByFileIntent() = check("[image/*, video/*]}\nanswers [[1, content://$AUTHORITY/document/primary%3Ab]]", "type=media,sizeLimit=1", "a:1", "b:22")

    /**
     * Expects a PICK_IMAGES intent typed image/png with no extras.
     */
    @Test
    fun mediaByCustomPicker() = check("PICK_IMAGES image/png null\nanswers [[a]]", "type=media,useCustomPicker=true,extensions=image/png", "a")

    /**
     * The directory is expected as a real external storage path, not a copy.
     */
    @Test
    fun directory() = check("answers [${Environment.getExternalStorageDirectory()}/d]", "type=directory", "d/")
}
