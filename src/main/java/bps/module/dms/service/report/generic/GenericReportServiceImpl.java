package bps.module.dms.service.report.generic;

import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dgm.model.Document;
import bps.module.dgm.model.table.DocumentTable;
import bps.module.dgm.model.table.DocumentTableBodyRow;
import bps.module.dgm.model.table.DocumentTableHeaderRow;
import bps.module.dgm.model.table.cell.DocumentTableCell;
import bps.module.dgm.model.table.cell.DocumentTableHeaderCell;
import bps.module.dgm.service.DocumentService;
import bps.module.dms.model.report.GenericReport;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.report.generic.condition.FieldConditionProcessor;
import bps.module.dms.service.report.generic.field.Field;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * Сервис стандартных отчетов.
 *
 */
@Service
public class GenericReportServiceImpl implements GenericReportService {

    private static final String CACHE_NAME = "DMS_GENERIC_REPORT_CACHE";

    private final CommonRepository repository;
    private final DocumentService documentService;
    private final ReportGenerator reportGenerator;

    public GenericReportServiceImpl(CommonRepository commonRepository, DocumentService bpsDocumentService, IAccessService accessService,
                                    FieldConditionProcessor fieldConditionProcessor) {
        this.repository = commonRepository;
        this.documentService = bpsDocumentService;
        // The generator is built here from the same repository and services rather than being
        // injected.
        this.reportGenerator = new ReportGenerator(commonRepository, accessService, fieldConditionProcessor);
    }

    /**
     * @param id report id
     * @return report model
     */
    @Override
    @Cacheable(value = CACHE_NAME, key = "#id")
    public GenericReport get(long id) {
        // Column fields, order fields and conditions are loaded with the report. The result is
        // cached by id until save or delete evicts it.
        return repository.getStateful(GenericReport.class, id, new String[] { "columnFields", "orderFields", "conditions" });
    }

    /**
     * Сохранить модель отчета.
     *
     * @param report   отчет
     * @param executor исполнитель
     */
    @Override
    @CacheEvict(value = CACHE_NAME, key = "#report.id", condition = "!#report.new")
    public void save(GenericReport report, User executor) throws BPException {

        // Each condition and each field condition gets its parent set before saving. Children
        // submitted without a back-reference are therefore still linked to this report.
        report.getConditions().forEach(condition -> {
            condition.setReport(report);
            condition.getFieldConditions().forEach(fCondition -> fCondition.setReportCondition(condition));
        });

        repository.save(report, executor);
    }

    /**
     * Удалить отчет.
     *
     * @param id       id отчета
     * @param executor исполнитель
     */
    @Override
    @CacheEvict(value = CACHE_NAME, key = "#id")
    public void delete(long id, User executor) throws BPException {
        repository.delete(GenericReport.class, Long.valueOf(id), executor);
    }

    /**
     * Сгенерировать табличный отчет.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return результат
     */
    @Override
    public Table<ReportRow> generate(GenericReport genericReport, User executor) throws BPException {
        return reportGenerator.generate(genericReport, executor);
    }

    /**
     * Выгрузить отчет как pdf документ.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return данные pdf
     */
    @Override
    public byte[] pdf(GenericReport genericReport, User executor) throws BPException {

        Document document = toDocument(genericReport, executor);
        // More than four columns switch the PDF to landscape. For example, 5 columns give
        // landscape and 4 give portrait; a report without columns has no table and is portrait.
        boolean landscape = document.getTable() != null && document.getTable().getHeader().getCells().size() > 4;
        return documentService.getPdf(document, landscape);
    }

    /**
     * Выгрузить отчет как xlsx документ.
     *
     * @param genericReport модель отчета
     * @param executor      исполнитель
     * @return данные xlsx
     */
    @Override
    public byte[] xlsx(GenericReport genericReport, User executor) throws BPException {
        return documentService.getXlsx(toDocument(genericReport, executor));
    }

    private Document toDocument(GenericReport report, User executor) throws BPException {

        // Column names are taken before generate runs, which adds the id field to a copy of the
        // list only.
        List<String> columnNames = report.getColumnFields().stream()
                .map(Field::getTranslatedName).collect(Collectors.toList());

        Document document = new Document();
        document.setTitle(report.getTitle());

        // With no columns the report is not generated, and the document carries only the title.
        if (!columnNames.isEmpty()) {
            Table<ReportRow> reportResult = generate(report, executor);
            // Header cells follow the report's column order, which is also the order of the cells
            // in each row.
            document.setTable(new DocumentTable()
                    .setHeader(new DocumentTableHeaderRow()
                            .setCells(() -> columnNames.stream()
                                    .map(column -> new DocumentTableHeaderCell().setValue(column))
                                    .collect(Collectors.toList())))
                    .setBody(() -> reportResult.getItems().stream()
                            .map(reportRow -> {
                                DocumentTableBodyRow row = new DocumentTableBodyRow();
                                row.setCells(() -> reportRow.getCells().stream()
                                        .map(DocumentTableCell::of)
                                        .collect(Collectors.toList()));
                                return row;
                            }).collect(Collectors.toList())));
        }

        return document;
    }
}
