package mx.com.nornelia.shared

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Fixed point with four decimals: units are ten-thousandths, so 2.5 is 25000. */
class Decimal private constructor(val units: Long) : Comparable<Decimal> {
    private fun valor() = BigDecimal.valueOf(units, 4)

    operator fun plus(otro: Decimal) = Decimal(Math.addExact(units, otro.units))

    operator fun times(otro: Decimal) = de(valor() * otro.valor())

    override fun compareTo(other: Decimal) = units.compareTo(other.units)

    /** Pesos with two decimals and thousands separators: 1234.5 gives "$1,234.50". */
    fun money(): String = DecimalFormat("$#,##0.00", DecimalFormatSymbols(Locale.US))
        .format(valor().setScale(2, RoundingMode.HALF_UP))

    /** Plain text without trailing zeros, as stored in the draft and sent to the server: "2.5". */
    fun sql(): String = valor().stripTrailingZeros().toPlainString()

    companion object {
        val ZERO = Decimal(0)

        /** A blank or unreadable text is zero, so the caller's own range check gives the message. */
        fun parse(texto: String): Decimal = texto.trim().toBigDecimalOrNull()?.let(::de) ?: ZERO

        private fun de(v: BigDecimal) = Decimal(v.setScale(4, RoundingMode.HALF_UP).unscaledValue().longValueExact())
    }
}
