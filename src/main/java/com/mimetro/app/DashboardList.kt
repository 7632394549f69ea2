/*
 * Renders the dashboard's scrolling content as a composable function object that receives the
 * scaffold padding. DashboardList holds the account, the shared NativeState, the selected module,
 * the model and three caller-owned MutableState holders, and hands them all to lazyBody inside one
 * LazyColumn. lazyBody always adds a welcome card and a tab title first, then status items, then a
 * branch chosen by state.tab. Search text is read on each composition, so typing in SearchField
 * refilters modules or rows without separate bookkeeping.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DashboardList(
    private val account: Account,
    private val state: NativeState,
    private val module: Module?,
    private val model: NativeModel,
    private val search: MutableState<String>,
    private val linkCode: MutableState<String>,
    private val yearlyPackages: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The caller's padding is applied to the column itself, while 22dp is added inside the
        // scrolling area and items are separated by 16dp.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            lazyBody(state, account, module, model, search, linkCode, yearlyPackages, this)
        }
    }
}

// Fills the dashboard list with the items of the selected tab.
private fun lazyBody(
    state: NativeState,
    account: Account,
    module: Module?,
    model: NativeModel,
    search: MutableState<String>,
    linkCode: MutableState<String>,
    yearlyPackages: MutableState<Boolean>,
    scope: LazyListScope,
) {
    with(scope) {
        item { WelcomeCard(account) }
        item { TabTitle(account, state, module) }
        // The busy, error and success checks are independent, so a loading row, an error card and
        // a notice card can all show together.
        if (state.busy) {
            item { LoadingRow() }
        }
        state.error?.let { error ->
            item { ErrorCard(error, model, state) }
        }
        state.success?.let { notice ->
            item { NoticeCard(notice) }
        }
        // Any tab name not matched here falls to the else branch, which serves the row-based tabs.
        when (state.tab) {
            "explore" -> {
                item { SearchField(search) }
                // Matching is case-insensitive on title or subtitle, and an empty search matches
                // every module; the matches are then grouped in twos, so 5 matches give 3 rows,
                // the last holding one module.
                val pairs = modulesFor(account.role).filter {
                    it.title.contains(search.value, ignoreCase = true) ||
                        it.subtitle.contains(search.value, ignoreCase = true)
                }.chunked(2)
                // The count is the number of pairs, keys are null so items are identified by
                // position, and the content type is always null.
                items(
                    pairs.size,
                    null,
                    LazyItemContentTypeFn(LazyNullContentType, pairs),
                    { index -> LazyModulePairItem(pairs, state, model)(this, index) },
                )
            }
            "profile" -> {
                if (account.role == "ogrenci") {
                    item { StudentProfileCard(state, model) }
                }
                item { AccountCard(account) }
                item { ProfileSectionTitle() }
                item { ProfileActions(model, state) }
            }
            "home" -> {
                item { HomeSummary(state, model) }
                if (account.role == "ogrenci") {
                    item { StudentShortcuts(model) }
                }
                item { ModulesTitle() }
                // Home shows at most the first 6 modules, so up to 3 pair rows, and ignores the
                // search text.
                val pairs = modulesFor(account.role).take(6).chunked(2)
                items(
                    pairs.size,
                    null,
                    LazyItemContentTypeFn(LazyNullContentType, pairs),
                    { index -> LazyModulePairItem(pairs, state, model)(this, index) },
                )
                item { HomeFooter(model) }
            }
            "focus" -> {
                // The literal keys focus, editor, composer and quiz each appear once per branch,
                // which keeps keys in this list unique.
                item("focus") { FocusPanel(state, model) }
            }
            else -> {
                if (state.tab == "learning" && state.learningTrack == "preschool") {
                    item { PreschoolBanner() }
                }
                item { ModuleToolbar(model, state) }
                // The editor needs both a selected module and canEdit to allow this account.
                if (module != null && canEdit(module, account)) {
                    item("editor") { ModuleEditor(state, model) }
                }
                if (state.tab == "students" && account.role == "veli") {
                    item { StudentLinkCard(linkCode, model, state) }
                }
                if (state.tab == "conversations") {
                    item("composer") { ConversationComposer(state, model) }
                }
                if (state.tab == "question_bank" && account.role == "ogrenci" && state.rows.isNotEmpty()) {
                    item("quiz") { QuizSubmitCard(model, state) }
                }
                if (state.tab == "packages") {
                    item { PackagePeriodSwitch(yearlyPackages) }
                }
                // The goals tab shows no search field, yet the row filter below still uses the
                // current search text.
                if (state.tab != "goals") {
                    item { SearchField(search) }
                }
                // This checks the unfiltered rows, so a search that hides every row shows no empty
                // notice.
                if (!state.busy && state.error == null && state.rows.isEmpty()) {
                    item { EmptyRows() }
                }
                // A row stays when its rowTitle or its subject text contains the search text,
                // ignoring case.
                val rows = state.rows.filter {
                    rowTitle(it).contains(search.value, ignoreCase = true) ||
                        text(it, "subject").contains(search.value, ignoreCase = true)
                }
                items(rows.size, null, LazyItemContentTypeFn(LazyNullContentType, rows)) { index ->
                    TabItemContent(rows, state, model, module, yearlyPackages)(this, index)
                }
                // hasMore adds a button after the rows so further rows can be requested.
                if (state.hasMore) {
                    item { LoadMoreButton(model, state) }
                }
            }
        }
    }
}
