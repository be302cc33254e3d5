/*
 * Tests the generic report rules apart from the database. A canned repository records the select
 * and order clauses the generator builds and hands back fixed rows, so each test can check both
 * the query text and the merged cells. Condition processors are turned into JPQL against the real
 * entity metamodel under the alias "dv". The field printer is checked for each field type. The
 * English locale is set before each test and reset afterwards, because titles and number formats
 * depend on it.
 */
package bps.module.dms.service.report.generic;

import bps.WebTestBase;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Filter;
import bps.core.repository.common.QueryContext;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.IMasterData;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;
import bps.module.dms.model.report.GenericReport;
import bps.module.dms.model.report.GenericReportCondition.GenericReportFieldCondition;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.report.generic.condition.FieldConditionProcessor;
import bps.module.dms.service.report.generic.field.Field;
import bps.module.dms.service.report.generic.field.FieldOperation;
import bps.module.dms.service.report.generic.field.FieldType;
import bps.module.dms.service.report.generic.field.FieldTypePrinter;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules the report generation rests on: order parsing, aggregation, condition processors and value
 * printing. The generator runs on a repository that answers with given rows.
 */
public class ReportRulesTest extends WebTestBase {

    @Autowired
    private EntityManagerFactory emf;

    @Autowired
    private GenericReportService service;

    @Before
    public void english() {
        // Titles are stored under "EN" and numbers use English separators, so the expected strings
        // depend on this locale.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
    }

    @After
    public void reset() {
        // The locale is held per thread, so resetting it keeps this test's locale from leaking
        // into later tests.
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    public void orderIsParsedAndMultiValuedColumnsAreJoinedPerDocument() throws Exception {
        // Each row holds one value per column followed by the document id. The first two rows
        // share id 1, so they describe one document with two tags.
        CannedRepository rows = new CannedRepository(new Object[]{"A", tag("X"), 1L}, new Object[]{"A", tag("Y"), 1L},
                new Object[]{"B", null, 2L});
        GenericReport report = report(Field.NAME, Field.TAG);
        // A suffix "SA" means ascending and "SD" means descending, read without regard to case, as
        // "TAGsa" shows. "NOPESA" names no field, so it is dropped from the order clause.
        report.setOrderFields(Arrays.asList("NAMESA", "VERSIONSD", "NOPESA", "TAGsa"));

        List<List<String>> result = cells(generator(rows).generate(report, null));

        assertEquals("dv.name ASC,dv.version DESC,dv.tags ASC", rows.orderBy);
        // The tag column is selected through the placeholder explicit_TAG, and dv.id is appended
        // last so that rows can be grouped per document.
        assertEquals("SELECT DISTINCT dv.name,explicit_TAG,dv.id", rows.select);
        // Rows with id 1 merge into one line whose tags are joined as "X, Y". A null tag prints as
        // an empty cell.
        assertEquals(Arrays.asList(Arrays.asList("A", "X, Y"), Arrays.asList("B", "")), result);
        // Parsing the order must leave the report's column list as it was.
        assertEquals(Arrays.asList(Field.NAME, Field.TAG), report.getColumnFields());
    }

    @Test
    public void oneColumnPrintsItsValueAndNoColumnIsRefused() throws Exception {
        assertEquals(Collections.singletonList(Collections.singletonList("5")),
                cells(generator(new CannedRepository(new Object[]{5L, 1L})).generate(report(Field.VERSION), null)));
        GenericReport empty = report();
        try {
            generator(new CannedRepository()).generate(empty, null);
            // Reaching this line means that a report with no columns was not refused.
            fail();
        } catch (BPException e) {
            assertEquals("dms.errors.report.generic.empty_selection", e.getMessageKey());
        }
        assertEquals(0, empty.getColumnFields().size());
        // Generating refuses an empty selection, but the PDF export still produces output for the
        // same report.
        assertTrue("a PDF of it holds the title alone", service.pdf(empty, null).length > 0);
    }

    @Test
    public void conditionProcessorsRenderTheirOperationsAndRefuseOthers() {
        assertEquals("dv.name = :p1", jpql(Field.NAME, FieldOperation.EQUAL, "a"));
        // NOT_EQUAL also matches null values, so a missing name counts as different from "a".
        assertEquals("(dv.name <> :p1 or dv.name is null)", jpql(Field.NAME, FieldOperation.NOT_EQUAL, "a"));
        // A null value turns EQUAL into an is-null test with no parameter.
        assertEquals("dv.name is null", jpql(Field.NAME, FieldOperation.EQUAL, null));
        // the number and date operations that the report preview test leaves out
        String[][] cases = {{"VERSION", "EQUAL", "="}, {"VERSION", "LESS", "<"}, {"VERSION", "LESS_OR_EQUAL", "<="},
                {"VALIDITY_DATE", "EQUAL", "="}, {"VALIDITY_DATE", "LESS_OR_EQUAL", "<="},
                {"VALIDITY_DATE", "GREATER", ">"}, {"VALIDITY_DATE", "GREATER_OR_EQUAL", ">="}};
        for (String[] c : cases) {
            Field field = Field.valueOf(c[0]);
            // Each case expects the field's query path, the operator, and parameter :p1. Numbers
            // are given as an integer and dates as dd.MM.yyyy, since other forms are refused
            // below.
            assertEquals(field.getQueryParam() + " " + c[2] + " :p1",
                    jpql(field, FieldOperation.valueOf(c[1]), field == Field.VERSION ? "2" : "15.01.2030"));
        }
        assertEquals("(dv.approvalRequired <> :p1 or dv.approvalRequired is null)",
                jpql(Field.APPROVAL_REQUIRED, FieldOperation.NOT_EQUAL, "false"));
        for (Field entity : new Field[]{Field.AUTHOR, Field.STATUS, Field.CATEGORY, Field.CLASSIFICATION}) {
            // Entity values may carry a ":::" name suffix or be a bare id. Both parse, and both
            // render a single parameter.
            assertEquals(entity.getQueryParam() + " = :p1", jpql(entity, FieldOperation.EQUAL, "7:::Seven"));
            assertEquals("(" + entity.getQueryParam() + " <> :p1 or " + entity.getQueryParam() + " is null)",
                    jpql(entity, FieldOperation.NOT_EQUAL, "7"));
        }
        // Each tag id in the comma list becomes its own parameter: "1,2" gives :p1 and :p2, joined
        // with and.
        assertEquals("(:p1 member of dv.tags and :p2 member of dv.tags)", jpql(Field.TAG, FieldOperation.CONTAINS, "1,2"));
        // An empty tag list turns CONTAINS into an is-empty test.
        assertEquals("dv.tags is empty", jpql(Field.TAG, FieldOperation.CONTAINS, ""));
        // a stored user value "id:::name", as the report form sends it, prints the user's name
        GenericReportFieldCondition author = new GenericReportFieldCondition();
        author.setField(Field.AUTHOR);
        author.setValue(user("admin").getId() + ":::Anna Admin");
        // printValue returns the text after ":::" rather than the id.
        assertEquals("Anna Admin", new FieldConditionProcessor(repository).printValue(author));

        // Each refused case must throw IllegalArgumentException. The causes are an operation the
        // field type does not support, or a value that does not parse: a non-integer version, an
        // ISO date, a non-numeric user id or a non-numeric tag.
        refused(Field.NAME, FieldOperation.LESS, "a");
        refused(Field.VERSION, FieldOperation.CONTAINS, "2");
        refused(Field.VERSION, FieldOperation.EQUAL, "1.5");
        refused(Field.VALIDITY_DATE, FieldOperation.NOT_CONTAINS, "15.01.2030");
        refused(Field.VALIDITY_DATE, FieldOperation.EQUAL, "2030-01-15");
        refused(Field.APPROVAL_REQUIRED, FieldOperation.GREATER, "true");
        refused(Field.CATEGORY, FieldOperation.CONTAINS, "7");
        refused(Field.AUTHOR, FieldOperation.EQUAL, "Anna");
        refused(Field.TAG, FieldOperation.EQUAL, "1");
        refused(Field.TAG, FieldOperation.CONTAINS, "one");
    }

    @Test
    public void valuesArePrintedPerFieldType() {
        FieldTypePrinter p = FieldTypePrinter.INSTANCE;
        User anna = new User();
        anna.setFirstName("Anna");
        anna.setLastName("Admin");
        assertEquals("Anna Admin", p.print(FieldType.AUTHOR, anna));
        assertEquals("Draft", p.print(FieldType.STATUS, titled(new Status(), "Draft")));
        assertEquals("Contract", p.print(FieldType.CATEGORY, titled(new Category(), "Contract")));
        assertEquals("Secret", p.print(FieldType.CLASSIFICATION, titled(new Classification(), "Secret")));
        assertEquals("X", p.print(FieldType.TAG, tag("X")));
        // A list of tags prints as its titles joined by ", ".
        assertEquals("X, Y, Z", p.print(FieldType.TAG, new ArrayList<>(Arrays.asList(tag("X"), tag("Y"), tag("Z")))));
        assertEquals("Yes", p.print(FieldType.BOOLEAN, true));
        // A null boolean prints as "No", the same as false.
        assertEquals("No", p.print(FieldType.BOOLEAN, null));
        assertEquals("1,234,567", p.print(FieldType.INTEGER, 1234567L));
        // Decimals are rounded to two places, so 1234.567 prints as 1,234.57.
        assertEquals("1,234.57", p.print(FieldType.DECIMAL, 1234.567));
        assertEquals("15.01.2030", p.print(FieldType.DATE, LocalDate.of(2030, 1, 15)));
        // A java.util.Date at local midnight prints the same day as the LocalDate.
        assertEquals("15.01.2030", p.print(FieldType.DATE,
                Date.from(LocalDate.of(2030, 1, 15).atStartOfDay(ZoneId.systemDefault()).toInstant())));
        assertEquals("text", p.print(FieldType.STRING, "text"));
        // A value of the wrong class prints as an empty string for every field type.
        for (FieldType type : FieldType.values()) {
            assertEquals(type.name(), "", p.print(type, new Object()));
        }
    }

    // --- helpers

    private ReportGenerator generator(CommonRepository rows) {
        // Every method of this proxy returns null, so the generator is built without a real access
        // service.
        IAccessService noAccessRule = (IAccessService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAccessService.class}, (proxy, method, args) -> null);
        // The condition processor shares the canned repository with the generator.
        return new ReportGenerator(rows, noAccessRule, new FieldConditionProcessor(rows));
    }

    private static GenericReport report(Field... columns) {
        GenericReport report = new GenericReport();
        // The column list is a mutable copy, so code that changes the report's columns can do so.
        report.setColumnFields(new ArrayList<>(Arrays.asList(columns)));
        return report;
    }

    private static List<List<String>> cells(bps.core.repository.Table<ReportRow> table) {
        return table.getItems().stream().map(ReportRow::getCells).collect(Collectors.toList());
    }

    private String jpql(Field field, FieldOperation operation, String value) {
        GenericReportFieldCondition condition = new GenericReportFieldCondition();
        condition.setField(field);
        condition.setCondition(operation);
        condition.setValue(value);
        // The context uses the real metamodel with DocumentVersion as the root and alias "dv",
        // which is where the "dv." prefix in the expected JPQL comes from.
        return new FieldConditionProcessor(repository).toCondition(condition)
                .toJpql(new QueryContext(emf.getMetamodel(), DocumentVersion.class, new Filter().alias("dv")));
    }

    private void refused(Field field, FieldOperation operation, String value) {
        try {
            jpql(field, operation, value);
            fail(field + " " + operation + " " + value);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    private static Tag tag(String title) {
        return titled(new Tag(), title);
    }

    private static <T extends IMasterData> T titled(T entity, String title) {
        // The title is stored under "EN", matching the English locale set before each test.
        entity.getTitles().put("EN", title);
        return entity;
    }

    /** Answers every report query with the given rows and remembers the select and order clauses. */
    private static class CannedRepository extends CommonRepository {
        private final List<Object> rows;
        private String select;
        private String orderBy;

        CannedRepository(Object[]... rows) {
            // The cast makes Arrays.asList treat each row array as one element, so the list holds
            // whole rows rather than a single nested array.
            this.rows = new ArrayList<>(Arrays.asList((Object[]) rows));
        }

        @Override
        public <T> List<Object> customizedQuery(String select, String clause, Class<T> rootType, Filter filter,
                                                String orderBy, boolean unused, Integer first, Integer max) {
            // Only the select and order clauses are kept for assertions. The clause, filter and
            // paging arguments are ignored, and every call returns the same rows.
            this.select = select;
            this.orderBy = orderBy;
            return rows;
        }
    }
}
