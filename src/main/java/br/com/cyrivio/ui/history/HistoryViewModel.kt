/*
 * Exposes every stored comfort reading as a state flow and turns the current list into a share
 * intent for CSV or JSON export. Each export method takes a snapshot of the cached list and has
 * DataExporter write it to a file. It then wraps the file in a FileProvider content URI under the
 * package's ".fileprovider" authority and passes a chooser intent back through the callback.
 */
package br.com.cyrivio.ui.history

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyrivio.data.export.DataExporter
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.domain.repository.ReadingRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class HistoryViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ReadingRepository,
    private val exporter: DataExporter
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the repository flow collected for five seconds after the last
     * subscriber leaves, so short gaps such as a rotation do not restart the query; the value is
     * an empty list until the first emission.
     */
    val readings: StateFlow<List<ComfortReading>> = repository.getAllReadings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun exportCsv(onDone: (Intent) -> Unit) {
        viewModelScope.launch {
            // This is a snapshot of the last emitted list; if nothing has emitted yet, the export
            // receives the initial empty list.
            val file = exporter.exportToCsv(readings.value)
            val uri  = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the app chosen by the user open the content URI without any
                // broader file access.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            onDone(Intent.createChooser(intent, "Exportar CSV"))
        }
    }

    fun exportJson(onDone: (Intent) -> Unit) {
        viewModelScope.launch {
            val file = exporter.exportToJson(readings.value)
            val uri  = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            onDone(Intent.createChooser(intent, "Exportar JSON"))
        }
    }

    fun clearAll() {
        // Nothing is cleared locally, so readings changes only when the repository flow emits
        // again.
        viewModelScope.launch { repository.deleteAll() }
    }
}
