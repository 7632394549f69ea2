/*
 * Shows purchasable packages with their prices. PackagePriceCard reads the price, discount and
 * feature flags from a JSON row and clamps them. It then calls packageAmount for either the
 * monthly price or the discounted twelve-month total, and packageMoney to format the result.
 * PackagePeriod's chips report the chosen period through a callback, and the caller feeds that
 * choice back into every card. Buying opens a web route through PackagePriceAction.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

// Yearly amount is twelve months reduced by the discount percent, rounded to cents.
internal fun packageAmount(monthly: BigDecimal, yearly: Boolean, discount: BigDecimal): BigDecimal {
    // Throws IllegalArgumentException for a negative price or a discount outside 0..100;
    // PackagePriceCard clamps both before calling, so the card never trips it.
    require(monthly.signum() >= 0 && discount >= BigDecimal.ZERO && discount <= BigDecimal(100))
    val base = monthly.setScale(2, RoundingMode.HALF_UP)
    if (yearly) {
        // The monthly price is rounded before multiplying. For example, monthly 100 with discount
        // 20 gives 100.00 × 12 × 80 = 96000.00, and dividing by 100 gives 960.00.
        return (base * BigDecimal(12) * (BigDecimal(100) - discount)).divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
    }
    return base
}

/**
 * The tr-TR locale groups digits with dots and uses a decimal comma, so 1234.5 becomes "1.234,50
 * TL".
 */
internal fun packageMoney(value: BigDecimal): String {
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag("tr-TR"))
    format.minimumFractionDigits = 2
    format.maximumFractionDigits = 2
    return format.format(value) + " TL"
}

@Composable
internal fun PackagePeriod(yearly: Boolean, change: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Ödeme dönemini seçin", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // The arguments are selected, onClick and label. Exactly one chip is selected, and
            // this composable keeps no state of its own.
            FilterChip(!yearly, { change(false) }, { Text("Aylık öde") })
            FilterChip(yearly, { change(true) }, { Text("12 aylık öde") })
        }
    }
}

@Composable
internal fun PackagePriceCard(row: JSONObject, yearly: Boolean, open: () -> Unit) {
    // A missing or unparseable price falls back to zero, which the card shows as free.
    val monthly = text(row, "price").toBigDecimalOrNull() ?: BigDecimal.ZERO
    val discount = (text(row, "annual_discount_percent").toBigDecimalOrNull() ?: BigDecimal.ZERO)
        .coerceIn(BigDecimal.ZERO, BigDecimal(100))
    // The yearly total applies only when the row enables it and the price is positive; otherwise
    // the monthly price is shown even if yearly is selected.
    val useYearly = yearly && row.optBoolean("annual_enabled") && monthly.signum() > 0
    // Raising a negative price to zero keeps packageAmount's require from throwing.
    val amount = packageAmount(monthly.coerceAtLeast(BigDecimal.ZERO), useYearly, discount)
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), Color.White) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text(text(row, "name"), fontWeight = FontWeight.Bold, fontSize = 21.sp)
            Text(if (monthly.signum() == 0) "Ücretsiz" else packageMoney(amount), color = Orange, fontWeight = FontWeight.Bold, fontSize = 25.sp)
            if (monthly.signum() > 0) {
                Text(if (useYearly) "12 ay · peşin ödeme" else "Aylık ödeme")
            }
            if (monthly.signum() > 0 && row.optBoolean("annual_enabled")) {
                // stripTrailingZeros turns 15.00 into "15" and 12.50 into "12.5". toPlainString
                // keeps 10 from printing as "1E+1".
                Text("12 aylık peşin ödemeye %${discount.stripTrailingZeros().toPlainString()} indirim", fontSize = 13.sp)
            }
            // optBoolean reads a missing or non-boolean flag as false, so that feature shows as
            // "dahil değil".
            listOf("merakli_enabled" to "Meraklı", "meeting_enabled" to "Toplantı", "voice_coach" to "Sesli rehberlik", "parental_controls" to "Veli uzaktan kontrolleri").forEach { (key, label) ->
                Text((if (row.optBoolean(key)) "✓ " else "— ") + label + if (row.optBoolean(key)) " dahil" else " dahil değil", fontSize = 13.sp)
            }
            TextButton(open) { Text("Paketi satın al") }
        }
    }
}

// The packages tab's period choice, kept in the dashboard's state.
@Composable
internal fun PackagePeriodSwitch(yearlyPackages: MutableState<Boolean>) = PackagePeriod(yearlyPackages.value) { yearlyPackages.value = it }

/**
 * "Paketi satın al": the app grants nothing itself; it opens the package's page of the study site
 * (its web route, else the package page by id), which model.openWeb opens only when TrustedUrls
 * accepts the address.
 */
internal class PackagePriceAction(private val model: NativeModel, private val row: JSONObject) : () -> Unit {
    override fun invoke() {
        // A missing or blank web route falls back to /paketler/ followed by the id.
        val route = row.optJSONObject("routes")?.optString("web")?.ifBlank { null } ?: "/paketler/${text(row, "id")}"
        model.openWeb(route, "package:${text(row, "id")}")
    }
}

/**
 * Builds the action and invokes it immediately.
 */
internal fun openPackageAction(model: NativeModel, row: JSONObject) = PackagePriceAction(model, row)()
