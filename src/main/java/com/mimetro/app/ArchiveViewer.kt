/*
 * Shows a full-screen dialog with a WebView that loads a bundled HTML page and lets that page
 * signal native code through a JavaScript bridge. Each signal goes to model.archiveSignal on a
 * coroutine, and the result is sent back through window.signalResult with the same id.
 */
package com.mimetro.app

import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ArchiveViewer(student: String, device: String, model: NativeModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The factory sets this, and both the signal callback and onDispose read it; once it is null,
    // late results are dropped.
    var browser by remember { mutableStateOf<WebView?>(null) }
    DisposableEffect(Unit) { onDispose {
        // This runs before the bridge is removed so the page can still react; the && guard skips
        // the call if closeArchive is undefined.
        browser?.evaluateJavascript("window.closeArchive&&window.closeArchive()", null)
        browser?.removeJavascriptInterface("ArchiveBridge")
        browser?.stopLoading(); browser?.destroy(); browser = null
    } }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = { TextButton(onClose) { Text("Kapat") } }) { padding -> AndroidView(modifier = Modifier.fillMaxSize().padding(padding), factory = { context ->
            WebView(context).also { view -> browser = view }.apply {
                settings.javaScriptEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.domStorageEnabled = false; settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Block all navigation away from the bundled page
                webViewClient = object: WebViewClient(){override fun shouldOverrideUrlLoading(v: WebView?, r: WebResourceRequest?)=true}
                addJavascriptInterface(object{
                    // For example, id "42" with a short payload passes, while "abc" or a
                    // nine-digit id returns with no reply.
                    @JavascriptInterface fun signal(id:String,payload:String){
                        // Ignore malformed ids and oversized payloads from the page
                        if(!Regex("[0-9]{1,8}").matches(id)||payload.length>40000)return
                        // Any exception, including invalid JSON, becomes an object with only an
                        // error key.
                        scope.launch{val out=try{model.archiveSignal(student,device,JSONObject(payload))}catch(e:Exception){JSONObject().put("error","Bağlantı doğrulanamadı. Veli oturumunu ve interneti kontrol edin.")}
                            // Both arguments are quoted as JS string literals, so the page gets
                            // the result as text to parse.
                            browser?.evaluateJavascript("window.signalResult(${JSONObject.quote(id)},${JSONObject.quote(out.toString())})",null)}
                    }
                },"ArchiveBridge")
                // The page source is read in full from the app assets each time the view is
                // created.
                loadDataWithBaseURL("https://archive.example/",context.assets.open("archive.html").bufferedReader().use{it.readText()},"text/html","UTF-8",null)
            }
        }) }
    }
}
