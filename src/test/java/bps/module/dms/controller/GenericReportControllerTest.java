/*
 * Checks the generic report pages over MockMvc by previewing, saving, listing, viewing, copying,
 * editing, downloading and deleting reports, against three documents the test stores itself. The
 * documents share a category made for this run, and each report built through report carries the
 * condition "category equals it", so results are confined to these three documents. The shared
 * data lives in static fields that the @Before method fills once and every test reuses, because
 * JUnit creates a new instance per test. Helpers turn a preview response into rows of cell strings
 * and first-column names, which the tests compare with the documents' versions, dates, approval
 * flags, tags and viewer rights.
 */
package bps.module.dms.controller;

import bps.WebTestBase;
import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.document.DocumentUserRight;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Tag;
import bps.module.dms.model.report.GenericReport;
import bps.module.dms.service.folder.IFolderService;
import bps.module.dms.service.report.generic.ReportRow;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The generic report pages on documents of an own category: "Alpha" (tags urgent and legal, seen by
 * admin and manager), "Beta" (legal, admin only) and "Delta" (no tags, admin and manager).
 */
public class GenericReportControllerTest extends WebTestBase {

    /**
     * The five columns of the wide reports. In each row, the TAG cell is at index 3 and the
     * VALIDITY_DATE cell at index 4.
     */
    private static final String[] CONTRACT_COLUMNS = {"NAME", "NUMBER", "CATEGORY", "TAG", "VALIDITY_DATE"};
    /**
     * u is a base-36 nanoTime suffix appended to every title and name so this run's data stays
     * apart from any other. It also serves as the guard that makes the setup run only once.
     */
    private static String u;
    private static Category contract;
    private static Tag urgent;
    private static Tag legal;

    @Autowired
    private IFolderService folderService;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Before
    public void documents() throws Exception {
        // Static state survives across test instances, so every test after the first skips the
        // setup and reuses the stored documents.
        if (u != null) {
            return;
        }
        u = Long.toString(System.nanoTime(), 36);
        contract = repository.save(titled(new Category(), "Contract " + u));
        urgent = repository.save(titled(new Tag(), "urgent" + u));
        legal = repository.save(titled(new Tag(), "legal" + u));
        User admin = user("admin");
        User manager = user("manager");
        Folder root = folderService.getRootFolder().get();
        // The three documents are stored in one transaction: versions 1, 3 and 5, approval false,
        // true and true, and validity dates in 2030, 2031 and 2032, which the condition tests
        // below split on. The last save is returned only because a TransactionCallback must yield
        // a value.
        new TransactionTemplate(transactionManager).execute(status -> {
            document(root, "Alpha " + u, 1, false, LocalDate.of(2030, 1, 15), new Tag[]{urgent, legal}, admin, manager);
            document(root, "Beta " + u, 3, true, LocalDate.of(2031, 6, 1), new Tag[]{legal}, admin);
            return document(root, "Delta " + u, 5, true, LocalDate.of(2032, 3, 1), new Tag[0], admin, manager);
        });
    }

    @Test
    public void contractsReportPreviewsSavesOpensCopiesAndEdits() throws Exception {
        // The preview forwards to the table fragment. Row 0 is Alpha, with its name, the number
        // A-u, the category, and the validity date written as 15.01.2030.
        List<List<String>> rows = rows(mvc.perform(report(post("/dms/report/generic/add").param("preview", ""), "Contracts", CONTRACT_COLUMNS)
                .param("orderFields", "NAMESA").with(as("admin")))
                .andExpect(forwardedUrl("/WEB-INF/views/dms/report_generic/generic_report_view.table.jsp")).andReturn());
        assertEquals(Arrays.asList("Alpha " + u, "A-" + u, "Contract " + u, "15.01.2030"),
                Arrays.asList(rows.get(0).get(0), rows.get(0).get(1), rows.get(0).get(2), rows.get(0).get(4)));
        // Tags come from a set, so both join orders are accepted.
        assertTrue(rows.get(0).get(3), Arrays.asList("urgent" + u + ", legal" + u, "legal" + u + ", urgent" + u).contains(rows.get(0).get(3)));
        assertEquals(Arrays.asList("Alpha " + u, "Beta " + u, "Delta " + u), names(rows));

        // Saving the same definition returns its id. Listing by its unique title finds exactly one
        // report, and the saved report's view yields the same row names as the preview.
        long id = save(report(post("/dms/report/generic/add").param("save", ""), "Contracts", CONTRACT_COLUMNS).param("orderFields", "NAMESA"));
        mvc.perform(get("/dms/report/generic/list").param("title", "Contracts " + u).with(as("admin")))
                .andExpect(forwardedUrl("/WEB-INF/views/dms/report_generic/generic_reports.jsp"))
                .andExpect(model().attribute("table", hasProperty("total", is(1L))));
        assertEquals(names(rows), names(rows(mvc.perform(get("/dms/report/generic/" + id + "/view").with(as("admin")))
                .andExpect(forwardedUrl("/WEB-INF/views/dms/report_generic/generic_report_view.jsp")).andReturn())));
        // All five column fields are stored, and copying opens the form with copy set and the
        // field, operation and order maps filled.
        assertEquals(CONTRACT_COLUMNS.length, repository.getStateful(GenericReport.class, id, "columnFields").getColumnFields().size());
        mvc.perform(get("/dms/report/generic/" + id + "/copy").with(as("admin")))
                .andExpect(model().attribute("copy", true)).andExpect(model().attributeExists("fieldTypeMap", "typeOperationsMap", "orderFields"));

        // Editing replaces the title and the columns. The JSON id is compared as an int because
        // the JSON path reads a small number as Integer.
        mvc.perform(report(post("/dms/report/generic/" + id + "/edit").param("save", ""), "Edited", "NAME")
                .with(as("admin"))).andExpect(jsonPath("$.resData.id").value((int) id));
        GenericReport edited = repository.getStateful(GenericReport.class, id, "columnFields");
        assertEquals("Edited " + u, edited.getTitles().get("EN"));
        assertEquals(1, edited.getColumnFields().size());
    }

    @Test
    public void conditionsOfEachKindGiveTheirRows() throws Exception {
        // Each case traced on the data: NAME contains ALPHA matches Alpha regardless of case.
        // VERSION greater than 2 gives Beta (3) and Delta (5). Validity before 01.01.2032 gives
        // Alpha and Beta. Approval false gives only Alpha. TAG contains legal gives Alpha and
        // Beta, and not containing it gives Delta.
        assertEquals(Arrays.asList("Alpha " + u), preview("admin", "NAME", "CONTAINS", "ALPHA"));
        assertEquals(Arrays.asList("Beta " + u, "Delta " + u), preview("admin", "VERSION", "GREATER", "2"));
        assertEquals(Arrays.asList("Alpha " + u, "Beta " + u), preview("admin", "VALIDITY_DATE", "LESS", "01.01.2032"));
        assertEquals(Arrays.asList("Alpha " + u), preview("admin", "APPROVAL_REQUIRED", "EQUAL", "false"));
        assertEquals(Arrays.asList("Alpha " + u, "Beta " + u), preview("admin", "TAG", "CONTAINS", legal.getId().toString()));
        assertEquals(Arrays.asList("Delta " + u), preview("admin", "TAG", "NOT_CONTAINS", legal.getId().toString()));
        // Two groups act as alternatives: name alpha in the first group or version at least 5 in
        // the second gives Alpha and Delta.
        assertEquals(Arrays.asList("Alpha " + u, "Delta " + u),
                preview("admin", "NAME", "CONTAINS", "alpha", "|", "VERSION", "GREATER_OR_EQUAL", "5"));
    }

    @Test
    public void reportsListOnlyDocumentsTheExecutorMayView() throws Exception {
        // With no extra condition, manager gets only the documents that give manager a VIEW right,
        // Alpha and Delta, not Beta. user may not open the list or the add page at all.
        assertEquals(Arrays.asList("Alpha " + u, "Delta " + u), preview("manager"));
        mvc.perform(get("/dms/report/generic/list").with(as("user"))).andExpect(status().isForbidden());
        mvc.perform(get("/dms/report/generic/add").with(as("user"))).andExpect(status().isForbidden());
    }

    @Test
    public void saveWithoutTitleOrColumnsIsRefused() throws Exception {
        // An empty save still answers 200, with success false and field errors for titles and
        // columnFields.
        mvc.perform(post("/dms/report/generic/add").param("save", "").with(as("admin")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.errors[*].field", containsInAnyOrder("titles", "columnFields")))
                .andExpect(jsonPath("$.errors[*].message", hasItem("Select at least one column.")));
    }

    @Test
    public void downloadsArePdfAndXlsxWithTheRows() throws Exception {
        // Wide has five columns and a sort order; narrow has four columns and no order.
        long wide = save(report(post("/dms/report/generic/add").param("save", ""), "Wide", CONTRACT_COLUMNS).param("orderFields", "NAMESA"));
        long narrow = save(report(post("/dms/report/generic/add").param("save", ""), "Narrow", "NAME", "NUMBER", "CATEGORY", "TAG"));

        // The PDF text holds the report title, the rows and the header label. The test expects the
        // five-column PDF rotated by 90 degrees and the four-column one unrotated.
        PdfReader pdf = new PdfReader(download(wide, "pdf", "application/pdf"));
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(text, text.contains("Wide " + u) && text.contains("Beta " + u) && text.contains("Validity date"));
        assertEquals(90, pdf.getPageRotation(1));
        assertEquals(0, new PdfReader(download(narrow, "pdf", "application/pdf")).getPageRotation(1));

        // Row 0 holds header labels rather than column keys, followed by one row per document in
        // name order. So Delta is in row 3, and the zero-based getLastRowNum is 3.
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(download(wide, "xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))).getSheetAt(0);
        assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Tags", sheet.getRow(0).getCell(3).getStringCellValue());
        assertEquals("Delta " + u, sheet.getRow(3).getCell(0).getStringCellValue());
        assertEquals(3, sheet.getLastRowNum());
    }

    @Test
    public void deleteRemovesTheReportFromTheList() throws Exception {
        long id = save(report(post("/dms/report/generic/add").param("save", ""), "Gone", "NAME"));
        // The delete flash names the report by its full title, and a list filtered by that title
        // then totals 0.
        mvc.perform(post("/dms/report/generic/" + id + "/delete").with(as("admin")))
                .andExpect(redirectedUrl("/dms/report/generic/list")).andExpect(flash().attribute("flashmessage", "Report Gone " + u + " has been deleted."));
        MvcResult list = mvc.perform(get("/dms/report/generic/list").param("title", "Gone " + u).with(as("admin"))).andReturn();
        assertEquals(0, ((Table<?>) list.getModelAndView().getModel().get("table")).getTotal());
    }

    // --- helpers

    /** A report titled "title u" with the given columns and the condition category = the own one. */
    private MockHttpServletRequestBuilder report(MockHttpServletRequestBuilder request, String title, String... columns) {
        // Every report gets the condition at group 0, index 0: category equals this run's
        // category.
        request.param("titles[EN]", title + " " + u).param("columnFields", columns);
        return condition(request, 0, 0, "CATEGORY", "EQUAL", contract.getId().toString());
    }

    private static MockHttpServletRequestBuilder condition(MockHttpServletRequestBuilder request, int group, int index,
                                                           String field, String operation, String value) {
        // Indexed parameter names such as conditions[1].fieldConditions[2].value bind into the
        // nested condition lists of the report form.
        String prefix = "conditions[" + group + "].fieldConditions[" + index + "].";
        return request.param(prefix + "field", field).param(prefix + "condition", operation).param(prefix + "value", value);
    }

    /** Names of the preview rows for conditions given as field, operation, value triples; "|" starts the next group. */
    private List<String> preview(String login, String... conditions) throws Exception {
        MockHttpServletRequestBuilder request = report(post("/dms/report/generic/add").param("preview", ""), "Preview", "NAME")
                .param("orderFields", "NAMESA").with(as(login));
        // Index 0 of each group holds the category condition, so field conditions start at 1.
        // Trace for NAME, CONTAINS, alpha, |, VERSION, GREATER_OR_EQUAL, 5: at i=0 the first
        // triple goes to group 0, index 1, and i moves to 3. The | at 3 opens group 1 with its
        // category condition. At i=4 the next triple goes to group 1, index 1, and the loop ends
        // at 7. Triples must be complete, or the reads at i and i + 1 run past the array.
        for (int i = 0, group = 0, index = 1; i < conditions.length; ) {
            if ("|".equals(conditions[i++])) {
                request = condition(request, ++group, 0, "CATEGORY", "EQUAL", contract.getId().toString());
                index = 1;
            } else {
                request = condition(request, group, index++, conditions[i - 1], conditions[i], conditions[i + 1]);
                i += 2;
            }
        }
        // A reportError attribute would mean the preview failed, so its absence is checked before
        // the rows are read.
        return names(rows(mvc.perform(request).andExpect(model().attributeDoesNotExist("reportError")).andReturn()));
    }

    private long save(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request.with(as("admin"))).andExpect(jsonPath("$.resData.id").exists())
                .andReturn().getResponse().getContentAsString();
        // Keeps only the digits of the JSON body, so the id must be the only number in it. For
        // example, a body whose resData id is 42 gives 42.
        return Long.parseLong(body.replaceAll("\\D", ""));
    }

    private byte[] download(long id, String kind, String contentType) throws Exception {
        return mvc.perform(get("/dms/report/generic/" + id + "/download/" + kind).with(as("admin")))
                .andExpect(status().isOk()).andExpect(content().contentType(contentType)).andReturn().getResponse().getContentAsByteArray();
    }

    @SuppressWarnings("unchecked")
    private static List<List<String>> rows(MvcResult result) {
        // The model's table holds ReportRow items, and each becomes its list of cell strings.
        Table<ReportRow> table = (Table<ReportRow>) result.getModelAndView().getModel().get("table");
        return table.getItems().stream().map(ReportRow::getCells).collect(Collectors.toList());
    }

    private static List<String> names(List<List<String>> rows) {
        // Takes the first cell of each row, which is NAME in every report here because NAME is
        // always the first column given.
        return rows.stream().map(r -> r.get(0)).collect(Collectors.toList());
    }


    private static <T extends bps.module.dms.model.master.IMasterData> T titled(T entity, String title) {
        // Sets the EN title and returns the same entity, so the result can go straight into
        // repository.save.
        entity.getTitles().put("EN", title);
        return entity;
    }

    /** Stores a document in the running transaction, so its category and tags are the managed ones. */
    private Document document(Folder folder, String name, long version, boolean approval, LocalDate validity, Tag[] tags, User... viewers) {
        Document document = new Document();
        document.setIsWiki(false);
        // The first viewer also becomes the author of the document and the version, so at least
        // one viewer must be passed.
        document.setAuthor(viewers[0]);
        document.setFolder(folder);
        DocumentVersion v = new DocumentVersion();
        v.setDocument(document);
        v.setName(name);
        // The number is the name's first letter plus u, so Alpha gives A-u, as checked in the
        // preview row.
        v.setNumber(name.substring(0, 1) + "-" + u);
        v.setVersion(version);
        v.setApprovalRequired(approval);
        v.setValidityDate(validity);
        v.setCategory(repository.get(Category.class, contract.getId()));
        v.setTags(Arrays.stream(tags).map(t -> repository.get(Tag.class, t.getId())).collect(Collectors.toSet()));
        v.setAuthor(viewers[0]);
        document.getDocumentVersions().add(v);
        // Adds one VIEW right per viewer. These rights decide which documents a login's report
        // lists.
        for (User viewer : viewers) {
            DocumentUserRight right = new DocumentUserRight();
            right.setUser(viewer);
            right.setOperation(DocumentOperation.VIEW);
            document.getUserRightList().add(right);
        }
        return repository.save(document);
    }
}
