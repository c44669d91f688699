package ir.calvedor.car

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DepartmentListContent(private val model: CarViewModel, private val state: CarUiState) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { lambda51() }
            item { ModelSection(model) }
            // The empty-state item appears only after loading finishes, so an empty list does not
            // flash it while data is still arriving.
            if (state.departments.isEmpty() && !state.loading) item { lambda53() }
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
                    icon = { lambda54() })
            }
        }
    }
}
