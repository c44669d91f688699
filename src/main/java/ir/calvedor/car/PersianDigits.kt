package ir.calvedor.car

// Replaces ASCII digits with Extended Arabic-Indic (Persian) digits
fun String.toPersianDigits(): String =
    map { character -> if (character in '0'..'9') '\u06F0' + (character - '0') else character }
        .joinToString("")
