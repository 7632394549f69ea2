/*
 * Builds one info card for an account, titled with its name, with the email, the role label and
 * any grade stacked on separate lines beneath.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AccountInfoItem(private val account: Account) {
    /**
     * The grade line is added only when the grade is non-blank and not the literal text "null";
     * otherwise the card body ends at the role label.
     */
    @Composable
    operator fun LazyItemScope.invoke() = InfoCard(account.name, account.email + "\n" + roleLabel(account.role) + if (account.grade.isNotBlank() && account.grade != "null") "\n" + account.grade else "")
}

// The profile's account card is this item.
@Composable
internal fun LazyItemScope.AccountCard(account: Account) = with(AccountInfoItem(account)) { invoke() }
