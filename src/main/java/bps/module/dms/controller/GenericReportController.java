/*
 * Serves the web screens for generic reports: a filtered list, add, edit and copy forms, previews,
 * saving, deletion and PDF or XLSX downloads. The list writes its rows into the Table argument
 * through the common repository. It uses a title filter kept in the session until reset clears it.
 * The add and edit handlers share prepareModel, which fills the model with column and sort
 * choices, lookup lists and the field-to-type-to-operation maps the condition editor reads. The
 * view, edit and download handlers load reports through getLive, while generation, saving and
 * deletion are delegated to GenericReportService.
 */
package bps.module.dms.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.component.UniversalFieldTransformer;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.core.util.BPException;
import bps.core.util.IdLabel;
import bps.core.util.JSONUtils;
import bps.core.util.MessageUtils;
import bps.core.util.Pair;
import bps.core.util.UserUtils;
import bps.module.admin.model.User;
import bps.module.dms.filter.GenericReportFilter;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;
import bps.module.dms.model.report.GenericReport;
import bps.module.dms.model.report.GenericReportCondition;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.report.generic.GenericReportService;
import bps.module.dms.service.report.generic.condition.FieldConditionProcessor;
import bps.module.dms.service.report.generic.field.Field;
import bps.module.dms.service.report.generic.field.FieldOperation;
import bps.module.dms.service.report.generic.field.FieldType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.UriUtils;

@Controller
@RequestMapping("dms/report/generic")
@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
@SessionAttributes({GenericReportController.FILTER_NAME})
public class GenericReportController {

    // Session key of the list filter; because it is listed in @SessionAttributes, the title typed
    // on the list survives navigation until reset completes the session status.
    static final String FILTER_NAME = "dms_generic_report_filter";

    private final CommonRepository repository;

    private final GenericReportService service;

    private final UniversalFieldTransformer fieldTransformer;

    private final FieldConditionProcessor fieldConditionProcessor;

    private final IAccessService accessService;

    // Spring skips this when the session already holds the filter, so it supplies a blank filter
    // on the first visit and after a reset.
    @ModelAttribute(FILTER_NAME)
    public GenericReportFilter filter() {
        return new GenericReportFilter();
    }

    @RequestMapping("/list")
    public String list(@ModelAttribute(FILTER_NAME) GenericReportFilter filter,
                       @DefaultOrder(order = "title") Table<GenericReport> table) {

        // The result is written into table rather than returned. The inner join on the titles map,
        // with key(title) equal to the context language, gives one row per report in the user's
        // language, and reports with no title in that language drop out. The title match is added
        // only when the filter text is not empty.
        repository.list(GenericReport.class, table, new Filter()
                        .join(Join.joinInner("titles", "title"))
                        .where(
                                Condition.equal("deleted", false),
                                Condition.equal("key(title)", UserUtils.getContextLanguage()),
                                Condition.anywhere("title", filter.getTitle()).ifNotEmpty()
                        )
        );

        return "dms/report_generic/generic_reports";
    }

    // The reset parameter selects this handler over list; completing the session status discards
    // the stored filter, and the redirect then starts again with a blank one.
    @RequestMapping(value = "/list", params = "reset")
    public String reset(SessionStatus sessionStatus) {
        sessionStatus.setComplete();

        return "redirect:/dms/report/generic/list";
    }

    @RequestMapping("/add")
    public String add(Model model) {
        prepareModel(model, new GenericReport());

        return "dms/report_generic/generic_report";
    }

    // One handler serves both edit and copy; the view receives copy=true when the URI ends in
    // copy, e.g. /5/copy, and false for /5/edit, with the same loaded report in both cases.
    @RequestMapping({"/{id}/edit", "/{id}/copy"})
    public String edit(@PathVariable("id") long id, Model model, HttpServletRequest request) throws BPException {
        GenericReport report = getLive(id);

        prepareModel(model, report);

        model.addAttribute("copy", request.getRequestURI().endsWith("copy"));

        return "dms/report_generic/generic_report";
    }


    // Previews the form as submitted, without saving: the bound report is generated directly, and
    // a BPException from generation is put in reportError for the table fragment instead of
    // failing the request.
    @RequestMapping(value = {"/add", "/{id}/edit"}, params = "preview", method = RequestMethod.POST)
    public String preview(@ModelAttribute("report") GenericReport report, Model model, User executor) {
        try {
            model.addAttribute("report", report);
            model.addAttribute("table", service.generate(report, executor));
        } catch (BPException e) {
            model.addAttribute("reportError", e.getMessage());
        }
        return "dms/report_generic/generic_report_view.table";
    }

    // A missing or deleted id is caught here too, since getLive throws the same BPException, so
    // the full view shows reportError rather than an error page.
    @RequestMapping("/{id}/view")
    public String preview(@PathVariable("id") long reportId, Model model, User executor) {
        try {
            GenericReport report = getLive(reportId);
            model.addAttribute("report", report);
            model.addAttribute("table", service.generate(report, executor));
        } catch (BPException e) {
            model.addAttribute("reportError", e.getMessage());
        }

        return "dms/report_generic/generic_report_view";
    }

    // Answers with JSON in every case. On success, resData carries the report id read after
    // saving, e.g. {"resData":{"id":42}}. Otherwise validation errors, plus any BPException
    // written into the binding result by describeException, are turned into the error response by
    // JSONUtils with the "dms" scope.
    @RequestMapping(value = {"/add", "/{id}/edit"}, params = "save", method = RequestMethod.POST)
    public ResponseEntity<Map<String, Object>> save(@Valid @ModelAttribute("report") GenericReport report, BindingResult br, User executor) {
        if (!br.hasErrors()) {
            try {
                service.save(report, executor);

                Map<String, Object> resData = new HashMap<>();
                resData.put("id", report.getId());
                Map<String, Object> result = new HashMap<>();
                result.put("resData", resData);
                return ResponseEntity.ok(result);
            } catch (BPException e) {
                e.describeException(br);
            }
        }
        return ResponseEntity.ok(JSONUtils.jsonResponse(br, "dms"));
    }

    // The report is resolved from the path id by Spring's conversion. The label is capitalized for
    // the message, e.g. "report" becomes "Report", and passed with the title to messages.deleted;
    // a BPException from the service becomes a flash error, and both outcomes redirect to the
    // list.
    @RequestMapping("/{id}/delete")
    public String delete(@PathVariable("id") GenericReport report, User executor, RedirectAttributes ra) {

        String label = MessageUtils.getMessage("dms.report.generic");

        String capitalized = Character.toUpperCase(label.charAt(0)) + label.substring(1);

        try {
            service.delete(report.getId(), executor);
            ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("messages.deleted", capitalized, report.getTitle()));
        } catch (BPException e) {
            ra.addFlashAttribute("flasherror", e.getMessage());
        }

        return "redirect:/dms/report/generic/list";
    }

    // The title is percent-encoded as a URI path so that spaces and non-ASCII letters fit inside
    // the quoted Content-Disposition filename, e.g. "Q1 report" becomes Q1%20report.pdf; the
    // content length is taken from the generated bytes.
    @RequestMapping("/{id}/download/pdf")
    public ResponseEntity<byte[]> pdf(@PathVariable("id") long reportId, User user) throws BPException {

        GenericReport report = getLive(reportId);

        byte[] data = service.pdf(report, user);

        String fileName = encodePath(report.getTitle()) + ".pdf";

        return ResponseEntity
                .ok()
                .header("Content-Disposition",
                        "attachment; filename=\"" + fileName + "\"")
                .contentType(MediaType.APPLICATION_PDF)
                .contentLength(data.length)
                .body(data);
    }

    // Same flow as the PDF download, with the spreadsheet media type and an .xlsx suffix on the
    // encoded title.
    @RequestMapping("/{id}/download/xlsx")
    public ResponseEntity<byte[]> xlsx(@PathVariable("id") long reportId, User user) throws BPException {

        GenericReport report = getLive(reportId);

        byte[] data = service.xlsx(report, user);

        String fileName = encodePath(report.getTitle()) + ".xlsx";

        return ResponseEntity
                .ok()
                .header("Content-Disposition",
                        "attachment; filename=\"" + fileName + "\"")
                .contentType(MediaType.valueOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                .contentLength(data.length)
                .body(data);
    }

    // A missing or deleted report gives a not-found error, for the form, the view and the downloads.
    private GenericReport getLive(long id) throws BPException {
        GenericReport report = service.get(id);
        if (report == null || report.isDeleted()) {
            throw new BPException("NOT_FOUND", "errors.not_found", new BPException.WEP[]{
                    new BPException.WEP("report", MessageUtils.getMessage("dms.report.generic")), new BPException.WEP("id", id)});
        }
        return report;
    }

    // Fills the model for the add and edit form. The column choices leave out the ID field.
    // allowedOrderFields is a JSON array of field names for client-side code, and it falls back to
    // "[]" if Jackson cannot serialize it.
    private void prepareModel(Model model, GenericReport report) {

        model.addAttribute("report", report);

        List<Field> fields = fieldTransformer.getLabels(Field.class);

        if (fields != null) {
            fields = fields.stream().filter(x -> !x.getField().equals(Field.ID)).collect(Collectors.toList());
        }

        model.addAttribute("columnFields", fields);

        ObjectMapper mapper = new ObjectMapper();

        try {

            String allowedOrderFields = mapper.writeValueAsString(
                    Arrays.asList(
                            Field.APPROVAL_REQUIRED.name(),
                            Field.VERSION.name(),
                            Field.NUMBER.name(),
                            Field.VALIDITY_DATE.name(),
                            Field.NAME.name()
                    )
            );

            model.addAttribute("allowedOrderFields", allowedOrderFields);
        } catch (JsonProcessingException exception) {
            model.addAttribute("allowedOrderFields", "[]");
        }

        // Sort options are built for columns the report already shows, TAG excepted. If the
        // report's order list holds a column's ascending or descending key, only that option is
        // offered; otherwise both are. E.g. with NUMBER shown and NUMBER plus SORT_DESCENDING
        // stored, only the descending option appears, while a shown VERSION that is not ordered
        // gives both. A new report with no columns gets no options.
        List<IdLabel> orderFields = fields.stream()
                .filter(field -> report.getColumnFields().contains(field) && !Objects.equals(field, Field.TAG))
                .map(field -> {

                    String fieldAsc = field.name() + GenericReport.SORT_ASCENDING;

                    String fieldDesc = field.name() + GenericReport.SORT_DESCENDING;

                    List<String> reportOrderFields = report.getOrderFields();

                    if (reportOrderFields.contains(fieldAsc)) {
                        return Collections.singletonList(
                                new IdLabel(fieldAsc, field.getTranslatedName() + " " + MessageUtils.getMessage("dms.asc"))
                        );
                    }

                    if (reportOrderFields.contains(fieldDesc)) {
                        return Collections.singletonList(
                                new IdLabel(fieldDesc, field.getTranslatedName() + " " + MessageUtils.getMessage("dms.desc"))
                        );
                    }

                    return Arrays.asList(
                            new IdLabel(fieldAsc, field.getTranslatedName() + " " + MessageUtils.getMessage("dms.asc")),
                            new IdLabel(fieldDesc, field.getTranslatedName() + " " + MessageUtils.getMessage("dms.desc"))
                    );
                }).flatMap(Collection::stream).collect(Collectors.toList());

        model.addAttribute("orderFields", orderFields);

        // Each lookup list becomes IdLabel pairs, with the id rendered as a string and the title
        // as the label; booleans use the literal strings "true" and "false".
        model.addAttribute("statuses", fieldTransformer
                .getLabels(Status.class)
                .stream()
                .map((status) -> new IdLabel(status.getId().toString(), status.getTitle()))
                .collect(Collectors.toList())
        );

        model.addAttribute("categories", fieldTransformer
                .getLabels(Category.class)
                .stream()
                .map((category) -> new IdLabel(category.getId().toString(), category.getTitle()))
                .collect(Collectors.toList())
        );

        model.addAttribute("classifications", fieldTransformer
                .getLabels(Classification.class)
                .stream()
                .map((classification) -> new IdLabel(classification.getId().toString(), classification.getTitle()))
                .collect(Collectors.toList())
        );

        model.addAttribute("tags", fieldTransformer
                .getLabels(Tag.class)
                .stream()
                .map((tag) -> new IdLabel(tag.getId().toString(), tag.getTitle()))
                .collect(Collectors.toList())
        );

        model.addAttribute("booleans", Arrays.asList(
                new IdLabel("true", MessageUtils.getMessage("yes")),
                new IdLabel("false", MessageUtils.getMessage("no"))
                )
        );

        model.addAttribute("users", accessService.getAllUsers("").stream()
                .map((u) -> new IdLabel(u.getId(), u.getTitle())).collect(Collectors.toList())
        );

        // The view gets a function rather than precomputed strings, so it can render the value of
        // any stored field condition through fieldConditionProcessor.printValue.
        model.addAttribute("fieldConditionValueReader",
                (Function<GenericReportCondition.GenericReportFieldCondition, String>) fieldConditionProcessor::printValue);

        // Maps each field key to its value type; if two constants share a key from getField, the
        // merge function keeps the later one.
        Map<Field, FieldType> fieldTypeMap = Arrays
                .stream(Field.values())
                .collect(Collectors.toMap(Field::getField, f -> f.getType().getType(), (f1, f2) -> f2));

        // Groups every operation each field type supports under that type, paired with its
        // translated name. Types with no operations get no key. Together with fieldTypeMap, this
        // chains a selected field to its type and then to its operation list.
        Map<FieldType, List<FieldOperationDescriptor>> typeOperationsMap = Arrays
                .stream(FieldType.values())
                .flatMap(type -> type
                        .getSupportedOperations()
                        .stream()
                        .map(operation -> new Pair<>(
                                type,
                                new FieldOperationDescriptor(operation, operation.getTranslatedName())))
                )
                .collect(Collectors.groupingBy(Pair::getLeft, Collectors.mapping(Pair::getRight, Collectors.toList())));

        model.addAttribute("fieldTypeMap", fieldTypeMap);
        model.addAttribute("typeOperationsMap", typeOperationsMap);
    }

    // UTF-8 support is required of every Java platform, so the checked exception cannot arise in
    // practice and is rethrown unchecked.
    private String encodePath(String text) {
        try {
            return UriUtils.encodePath(text, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unsupported Charset: UTF-8");
        }
    }

    // Pairs a condition operation with its translated name for the typeOperationsMap attribute;
    // both values are fixed at construction.
    public static class FieldOperationDescriptor {

        private final FieldOperation operation;

        private final String name;

        public FieldOperationDescriptor(FieldOperation operation, String name) {
            this.operation = operation;
            this.name = name;
        }

        public FieldOperation getOperation() {
            return operation;
        }

        public String getName() {
            return name;
        }
    }

    // Collaborators are set once here and kept in final fields, shared by all requests to this
    // controller.
    public GenericReportController(
            CommonRepository commonRepository,
            GenericReportService genericReportService,
            UniversalFieldTransformer transformer,
            FieldConditionProcessor conditionProcessor,
            IAccessService accessServiceImpl
    ) {
        this.repository = commonRepository;
        this.service = genericReportService;
        this.fieldTransformer = transformer;
        this.fieldConditionProcessor = conditionProcessor;
        this.accessService = accessServiceImpl;
    }
}
