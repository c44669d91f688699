/*
 * Converts Gregorian dates to Solar Hijri year, month and day and formats them with Persian month
 * names; today shifts the calendar's zero-based month to one-based first.
 */
package ir.calvedor.car

import java.util.Calendar

data class PersianDate(val year: Int, val month: Int, val day: Int) {
    /**
     * month must be 1 to 12, or the lookup throws.
     */
    fun display(): String = "$day ${MONTHS[month - 1]} $year"

    companion object {
        private val MONTHS = listOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )

        fun today(calendar: Calendar = Calendar.getInstance()): PersianDate =
            fromGregorian(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )

        fun fromGregorian(year: Int, month: Int, day: Int): PersianDate {
            val monthOffsets = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
            var jyear = if (year > 1600) 979 else 0
            val gyear = year - if (year <= 1600) 621 else 1600
            // Leap days are counted through the current year once February is over
            val gyear2 = if (month > 2) gyear + 1 else gyear

            var gdayNo = gyear * 365 + (gyear2 + 3) / 4 - (gyear2 + 99) / 100 +
                (gyear2 + 399) / 400 - 80 + day + monthOffsets[month - 1]

            // 12053 days form a 33-year cycle (33 × 365 + 8) and 1461 days a 4-year cycle; each
            // full cycle adds its years.
            jyear += gdayNo / 12053 * 33
            gdayNo %= 12053
            jyear += gdayNo / 1461 * 4
            gdayNo %= 1461

            // A remainder above 365 runs past a 366-day first year, so one day is removed before
            // dividing by 365.
            if (gdayNo > 365) {
                jyear += (gdayNo - 1) / 365
                gdayNo = (gdayNo - 1) % 365
            }

            // The first six months have 31 days, the rest 30
            val jmonth: Int
            val jday: Int
            // Day 186 starts month 7 because 6 × 31 = 186; gdayNo 200 gives month 7, day 15.
            if (gdayNo < 186) {
                jmonth = gdayNo / 31 + 1
                jday = gdayNo % 31 + 1
            } else {
                jmonth = (gdayNo - 186) / 30 + 7
                jday = (gdayNo - 186) % 30 + 1
            }

            return PersianDate(jyear, jmonth, jday)
        }
    }
}
