// Stand-in for the form platform: the runtime of a report (verifyQuery, beforeQuery, then its data plugin's rows).
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.FormMeta;

public class ReportView extends FormView {

    private final List<Row> rows = new ArrayList<>();

    public ReportView(FormShowParameter parameter, FormMeta meta, String entity) {
        super(parameter, meta, "report", entity);
    }

    /** Runs the report's query, unless a plugin's verifyQuery refuses it. */
    public void fireQuery() {
        // Starts from an empty query parameter, while the platform fills it with the report's
        // filter panel values before verifyQuery.
        ReportQueryParam queryParam = new ReportQueryParam();
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                return;
            }
        }
        fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(queryParam);
            }
        });
        rows.clear();
        if (meta == null || meta.dataPlugin == null) {
            return;
        }
        try (DataSet dataSet = ((AbstractReportListDataPlugin) Class.forName(meta.dataPlugin).getDeclaredConstructor().newInstance())
                .query(queryParam, null)) {
            dataSet.forEach(rows::add);
        } catch (Throwable e) {
            shown.add("error: " + e.getMessage());
        }
    }

    /** The rows of the last query. */
    public List<Row> getRows() {
        return rows;
    }
}
