package ir.calvedor.car

import ir.calvedor.car.data.ApiException
import ir.calvedor.car.data.SessionExpiredException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * A port accepts a new command only while no other command for it is pending.
 */
fun commandCanStart(
    portId: String,
    pendingPortIds: Set<String>,
): Boolean = portId !in pendingPortIds

/**
 * Sensitive ports need the command PIN on every screen except the Dashboard.
 */
fun requiresCommandPin(
    screen: Screen,
    portId: String,
    sensitivePortIds: Set<String>,
): Boolean =
    screen != Screen.DASHBOARD &&
        portId in sensitivePortIds

/**
 * Converts every exception class with a stable user meaning into Persian
 * copy. The raw text remains available for server and unknown failures, then
 * collapses to a generic Persian value.
 */
fun userMessageFor(error: Exception): String =
    when (error) {
        is SessionExpiredException -> "تمدید نشست انجام نشد؛ دوباره تلاش کنید. اگر مشکل ادامه داشت از حساب خارج و دوباره وارد شوید"
        is ApiException, is IllegalArgumentException -> error.message ?: "درخواست توسط سرور پذیرفته نشد"
        is UnknownHostException -> "آدرس سرور پیدا نشد؛ اتصال شبکه یا آدرس سرویس را بررسی کنید"
        is NoRouteToHostException -> "مسیر شبکه هنوز آماده نیست؛ چند لحظه بعد دوباره تلاش کنید"
        is SocketTimeoutException -> "سرور در زمان مقرر پاسخ نداد؛ دوباره تلاش کنید"
        is ConnectException -> "اتصال TCP به سرور برقرار نشد؛ سرور یا مسیر شبکه را بررسی کنید"
        is SSLException -> "ارتباط امن با سرور برقرار نشد؛ تاریخ و ساعت دستگاه را بررسی کنید"
        is SecurityException -> "مجوز لازم برای انجام این عملیات داده نشده است"
        is IOException -> "ارتباط هنگام تبادل اطلاعات قطع شد؛ درخواست اجرا نشده است"
        else -> error.message?.takeIf(String::isNotBlank) ?: "عملیات به دلیل یک خطای داخلی انجام نشد"
    }
