/*
 * Calls server-side PHP scripts over HTTP through an OkHttpClient subclass, sends parameters as a
 * multipart form and splits each reply into a numeric error code and a payload. CallScript first
 * requires a Wi-Fi, cellular or Ethernet transport. When tokens are on and no reply is kept yet,
 * it calls SessionStart to capture the session cookie and the token seed, then adds Seed as Token
 * and hands off to DoCallScript. DoCallScript runs the request and fills LastResponse,
 * LastResponseString, ErrorCode and ErrorString, so each call overwrites the previous call's
 * results.
 */
package ru.zenmevan.vk.inetmanager

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.readBomAsCharset

import ru.zenmevan.vk.mainuti.MainUti
import ru.zenmevan.vk.mainuti.PBoolOption

/**
 * One step of the token sequence is next = (seed * SeedMultiplier + SeedIncrement) and SeedMask,
 * which keeps Seed within 32 unsigned bits; a seed of 1 becomes 22695478.
 */
const val SeedMask = 0xffffffff
const val SeedIncrement = 1
const val SeedMultiplier = 22695477

/**
 * Each script is requested at ScriptsRoot/Script.php; UseToken adds the Token parameter to every
 * call and so always makes the request a POST.
 */
open class INetManager(val ScriptsRoot: String, var UseToken: Boolean) : OkHttpClient() {
    var ParseResponse = true //Анализировать ответ на наличие в нем кода ошибки в начале
    /**
     * May be null, so every use below goes through safe calls.
     */
    val ConnMan: ConnectivityManager? = MainUti.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @JvmField
    var ErrorCode = 0
    var ErrorString: String? = null //Сообщение об ошибке
    var LastResponse: Response? = null //Ответ http
    @JvmField
    var LastResponseString: String? = null //Строка ответа с удаленным префиксом-кодом ошибки

    //Поля для авторизации
    var SessionId: String? = null //Cookie сессии PHPSESSID, полученный при первом обращении

    var Seed: Long = 0 //Текущее значение Token

    init {
        MainUti.LogD("Network: %s\n",
            if (ConnMan != null) ConnMan.activeNetworkInfo?.toString() ?: "No active network" else "No ConnectivityManager")
    }

    /**
     * Returns false without sending anything when there is no active network or it has none of the
     * three accepted transports.
     */
    open fun CallScript(Script: String, Params: ContentValues): Boolean {
        // Требуется подключение через Wi-Fi, мобильную сеть или Ethernet
        val activeNetwork: Network? = ConnMan?.activeNetwork
        val capabilities: NetworkCapabilities? =
            if (activeNetwork != null) ConnMan?.getNetworkCapabilities(activeNetwork) else null
        if (capabilities == null || !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
            return false
        if (LastResponse == null && UseToken) {
            // Первое обращение: получаем cookie сессии и начальное значение Token
            val UseToken_bak = UseToken //true
            val ParseResponse_bak = ParseResponse
            // The finally block restores both flags even on the early return, so the handshake's
            // settings never leak into later calls.
            try {
                ParseResponse = false
                UseToken = false
                val pr = ContentValues()
                // With UseToken off, this parameter is what makes the request a POST rather than a
                // GET with no body.
                pr.put("Token", 1) //Фраза-заглушка
                // Cleared so DoCallScript takes the Set-Cookie value from this reply.
                SessionId = null
                if (!DoCallScript("SessionStart", pr) || ErrorCode != 0)
                    MainUti.__throw()

                // The unparsed reply must hold exactly two tab-separated fields once trailing
                // empties are dropped. The second field is the seed, advanced one step: "x\t5"
                // gives 5 * 22695477 + 1 = 113477386.
                val s = LastResponseString!!.split("\t").dropLastWhile { it.isEmpty() }
                if (s.size != 2)
                    MainUti.__throw()
                Seed = (MainUti.GetValEx(s[1]) * SeedMultiplier + SeedIncrement) and SeedMask
            } catch (e: Exception) {
                ErrorString = "Error parsing response to http request"
                MainUti.LogError(null, "Error parsing response to http request")
                LastResponse = null
                return false
            } finally {
                UseToken = UseToken_bak
                ParseResponse = ParseResponse_bak
            }
        }
        if (UseToken)
            Params.put("Token", Seed)
        return DoCallScript(Script, Params)
    }

    /**
     * Returns false only when sending, reading or parsing fails, and then ErrorCode stays at
     * 10000. It returns true even when the server reports a non-zero code, so callers must also
     * check ErrorCode.
     */
    fun DoCallScript(Script: String, Params: ContentValues?): Boolean {
        TraceTraffic("Executing script: \"%s\"\n", Script)
        ErrorString = ""
        ErrorCode = 10000

        //Формируем запрос из аргументов
        val boundary = UUID.randomUUID().toString()
        val builder = MultipartBody.Builder(boundary)
        builder.setType(MultipartBody.FORM)
        val typeOctetStream = "application/octet-stream".toMediaTypeOrNull()

        val requestBuilder = Request.Builder().url(MainUti.fsstr("%s/%s.php", ScriptsRoot, Script))
        // Without a token or parameters, no body is set and the request goes out as a GET.
        if (UseToken || (Params != null && Params.size() != 0)) {
            Params?.valueSet()?.forEach {
                val v_key: String = it.key
                val v_val: String = it.value.toString()
                var v_key2: String = v_key
                var v_val2: String = v_val
                // For example, key "$photo" with value "C:\tmp\a.jpg" gives a part named "photo"
                // with filename "a.jpg", whose content is read from the original path.
                if (v_key.startsWith("$")) {
                    // Ключ с префиксом "$" - передача файла, значение - путь к нему
                    val v_val_slash = v_val.replace('\\', '/')
                    val idx = v_val_slash.lastIndexOf('/')
                    val v_filename = v_key.substring(1)
                    val v_val_filename = v_val_slash.substring(idx + 1)
                    builder.addFormDataPart(v_filename, v_val_filename,
                        File(v_val).asRequestBody(typeOctetStream))
                } else {
                    // A "!" prefix is stripped from the sent name and only hides the value in the
                    // traffic log.
                    if (v_key.startsWith("!")) {
                        v_key2 = v_key.substring(1)
                        v_val2 = "..." //No Log v_val
                    }
                    val bytes = v_val.toByteArray(Charsets.UTF_8)
                    val p = bytes.toRequestBody(null, 0, bytes.size)
                    builder.addFormDataPart(v_key2, null, p)
                }
                TraceTraffic("  %s=%s\n", v_key2, v_val2)
            }
            requestBuilder.method("POST", builder.build())
        }

        //Заголовок сессии
        val sid = SessionId
        if (sid != null)
            requestBuilder.addHeader("Cookie", sid)

        val request = requestBuilder.build()
        try {
            LastResponseString = "" //Строка ответа с удаленным префиксом-кодом ошибки
            // Sent synchronously through this client itself.
            LastResponse = newCall(request).execute() //Ответ http

            //Для авторизации: Берем идентификатор сессии для первого ответа
            if (SessionId == null)
                // A session cookie is taken only while SessionId is null. The check ignores spaces
                // and case, and the whole header value is later sent back as the Cookie header.
                LastResponse?.headers?.get("Set-Cookie")?.let { cookie ->
                    if (cookie.replace(" ", "").uppercase(Locale.getDefault()).startsWith("PHPSESSID="))
                        SessionId = cookie
                }
        } catch (ex: Exception) {
            Error(ex, "Accessing url failed")
            return false
        }
        try {
            // The charset comes from Content-Type and defaults to UTF-8, and a byte-order mark
            // overrides it. A missing body becomes the text "null".
            val body = LastResponse?.body?.let { responseBody ->
                responseBody.source().use { source ->
                    val contentType = responseBody.contentType()
                    val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                    val bomCharset = source.readBomAsCharset(charset)
                    source.readString(bomCharset)
                }
            } ?: "null"
            // Strips every character up to the space, including tabs and newlines, from both ends.
            LastResponseString = body.trim { it <= ' ' }
            TraceTraffic("Resp: \"%s\"\n", LastResponseString)
        } catch (ex: Exception) {
            Error(ex, "Getting http request failed")
            return false
        }

        //Проверка результата
        if (ParseResponse) {
            try {
                // The expected shape is digits, then one tab or space, then the payload; "0" alone
                // is also accepted, with an empty payload.
                val charsToCheck = LastResponseString!!.toCharArray()
                if (!charsToCheck[0].isDigit())
                    MainUti.__throw("")
                var i = 0
                // The reply may end right after the code: the trim above takes a separator at the end
                while (++i < charsToCheck.size && charsToCheck[i].isDigit())
                    Unit
                if (i < charsToCheck.size && !charsToCheck[i].let { it == '\t' || it == ' ' })
                    MainUti.__throw("")
                if (i < charsToCheck.size)
                    // The separator becomes a NUL so the scan below stops at it, and i moves to
                    // the payload start.
                    charsToCheck[i++] = '\u0000'
                var i_nul = 0
                while (i_nul < charsToCheck.size && charsToCheck[i_nul] != '\u0000')
                    i_nul++
                ErrorCode = MainUti.GetValEx(String(charsToCheck, 0, i_nul)).toInt()
                if (ErrorCode == 0) {
                    var i1 = i
                    while (i1 < charsToCheck.size && charsToCheck[i1] == ' ') //Пропускаем пробелы
                        i1++
                    if (i1 < charsToCheck.size && charsToCheck[i1] == '[') { //Пропускаем префикс в квадратных скобках
                        val i2 = LastResponseString!!.indexOf(']', i1)
                        if (i2 != -1) {
                            if (i2 != charsToCheck.size - 1) { //Проверим, нет ли чего-то дальше
                                var i3 = i2
                                // Cannot run past the end: the trim removed trailing whitespace,
                                // so a non-blank character follows the bracket.
                                while (charsToCheck[++i3] == ' ' || charsToCheck[i3] == '\t') //Skip space and tab
                                    Unit
                                if (charsToCheck[i3] == '\n') i = i3 + 1
                            } else
                                i = i2 + 1
                        }
                    }
                    LastResponseString = if (charsToCheck.size - i != 0) String(charsToCheck, i, charsToCheck.size - i) else ""
                } else {
                    // "403 Access denied" gives ErrorCode 403 and this ErrorString "Access
                    // denied".
                    ErrorString = String(charsToCheck, i, charsToCheck.size - i)
                    if (MainUti.DiagnosticMode)
                        MainUti.XLog("NM: Error: %s:\n%s", ErrorString, MainUti.GetStackString())
                }
            } catch (ex: Exception) {
                Error(ex, "Error parsing response to http request")
                return false
            }
        } else
            ErrorCode = 0
        // Seed advances after every call that returns true, including ones with a non-zero
        // ErrorCode, but not after failures.
        Seed = ((Seed * SeedMultiplier) + SeedIncrement) and SeedMask
        return true
    }

    /**
     * Only formats ErrorString and, in diagnostic mode, logs it with the exception and stack; it
     * does not change ErrorCode.
     */
    open fun Error(ex: Exception, text: String, vararg args: Any?) {
        ErrorString = MainUti.fsstr(text, *args)
        if (MainUti.DiagnosticMode)
            MainUti.XLog("NM: Error: %s [%s]:\n%s", ErrorString, ex.toString(), MainUti.GetStackString())
    }

    open fun Trace(text: String, vararg args: Any?) {
        if (MainUti.DiagnosticMode)
            MainUti.XLog(MainUti.fsstr("NM: %s", text), *args)
    }

    /**
     * Logs request and reply traffic only while TraceHTTPTraffic is on; the option is shared by
     * all instances.
     */
    open fun TraceTraffic(text: String, vararg args: Any?) {
        if (TraceHTTPTraffic.get())
            MainUti.XLog(MainUti.fsstr("NM: %s", text), *args)
    }

    companion object {
        @JvmField
        var TraceHTTPTraffic = PBoolOption._PBoolOptionFalse("TraceHTTPTraffic") //Выводить в лог все получаемые/отправляемые пакеты
    }
}
