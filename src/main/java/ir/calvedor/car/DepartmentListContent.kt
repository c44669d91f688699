/*
 * Shows a lazily scrolling department column: a title, a button that opens organization events, an
 * empty-state text, and one drawer item for each department in the UI state. The class keeps the
 * view model and one state snapshot. invoke reads departments, loading and selectedDepartment from
 * that snapshot, and sends clicks back to the model, either through openEvents or through a
 * remembered DepartmentSelect callback.
 */
package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apartment
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.calvedor.car.data.Department

/**
 * Both the model and the state are fixed when the object is built, so this content only shows the
 * state it was given.
 */
internal class DepartmentListContent(private val model: CarViewModel, private val state: CarUiState) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { DepartmentsTitle() }
            item { OrganizationEventsButton(model) }
            // The empty text needs both an empty list and loading finished. For example, an empty
            // list with loading = true shows only the title and the button.
            if (state.departments.isEmpty() && !state.loading) item { NoDepartmentsText() }
            items(
                items = state.departments,
                key = { it.id }
            ) { department ->
                val selected = department.id == state.selectedDepartment?.id
                NavigationDrawerItem(
                    label = { DepartmentLabel(department) },
                    selected = selected,
                    onClick = remember(model, department) { DepartmentSelect(model, department) },
                    modifier = Modifier.heightIn(64.dp),
                    icon = { DepartmentIcon() })
            }
        }
    }
}

/** Title above the department list. */
@Composable
private fun DepartmentsTitle() {
    Text(
        text = "واحدها",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}

/** Opens the selected organization's events. */
@Composable
private fun OrganizationEventsButton(model: CarViewModel) {
    OutlinedButton(onClick = { model.openEvents() }, modifier = Modifier.fillMaxWidth()) {
        // The null content description leaves the icon decorative, since the text next to it
        // labels the button.
        Icon(Icons.Rounded.Event, null)
        Text("رویدادهای سازمان", Modifier.padding(start = 8.dp))
    }
}

/** Shown once loading ends with no departments. */
@Composable
private fun NoDepartmentsText() {
    Text(
        text = "واحدی ثبت نشده",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(12.dp),
    )
}

@Composable
private fun DepartmentIcon() {
    Icon(Icons.Rounded.Apartment, null)
}

@Composable
private fun DepartmentLabel(department: Department) {
    // Names longer than two lines are cut off with an ellipsis.
    Text(department.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
