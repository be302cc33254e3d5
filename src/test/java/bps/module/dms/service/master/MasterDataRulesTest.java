/*
 * Checks the category, classification and tag services against the database. An entry in use
 * cannot be deleted, a new validity period moves the validity date of current non-wiki versions,
 * and the title filter searches only the titles of the context language. Entries and documents are
 * saved straight through the repository with titles made unique by a per-instance key, then
 * changed through the services and read back.
 */
package bps.module.dms.service.master;

import bps.WebTestBase;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.dms.dto.MasterDataFilter;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.IMasterData;
import bps.module.dms.model.master.Tag;
import bps.module.dms.service.folder.IFolderService;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MasterDataRulesTest extends WebTestBase {

    @Autowired
    private CategoryService categories;

    @Autowired
    private ClassificationService classifications;

    @Autowired
    private TagService tags;

    @Autowired
    private IFolderService folders;

    /**
     * Base 36 keeps the key short; a fresh value per test instance keeps titles and numbers apart
     * from those of earlier runs.
     */
    private final String key = Long.toString(System.nanoTime(), 36);

    /**
     * LocaleContextHolder is bound to the thread, so the German locale set by the title test would
     * otherwise stay for later tests on that thread.
     */
    @After
    public void resetLocale() {
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    public void anEntryIsUsedWhileAVersionOfALiveDocumentCarriesIt() throws Exception {
        Category category = titled(new Category(), "Used cat " + key, null);
        Classification classification = titled(new Classification(), "Used cls " + key, null);
        Tag tag = titled(new Tag(), "Used tag " + key, null);
        DocumentVersion version = version(document(false), 1, LocalDate.now(), category);
        version.setClassification(classification);
        version.setTags(Collections.singleton(tag));
        version = repository.save(version);
        List<BaseMasterDataService<?>> services = Arrays.asList(categories, classifications, tags);
        List<DBPermanentEntity> entries = Arrays.asList(category, classification, tag);
        // While a version of a live document carries them, each of the three deletions is refused.
        for (int i = 0; i < 3; i++) {
            assertRefused(services.get(i), entries.get(i).getId());
        }

        // Deleting the document frees the entries; their own deletion then only flags them.
        repository.delete(Document.class, version.getDocument().getId(), user("admin"));
        for (int i = 0; i < 3; i++) {
            services.get(i).delete(entries.get(i).getId(), user("admin"));
            assertTrue(services.get(i).get(entries.get(i).getId()).isDeleted());
        }
    }

    @Test
    public void aNewValidityPeriodShiftsOnlyTheCurrentVersionOfNonWikiDocuments() throws Exception {
        Category category = titled(new Category(), "Shift " + key, null);
        category.setValidityPeriod(12);
        repository.save(category);
        Document document = document(false);
        // Version 2 is the current one; the first version and the wiki page's version are the
        // controls.
        DocumentVersion old = version(document, 1, LocalDate.of(2027, 1, 15), category);
        DocumentVersion current = version(document, 2, LocalDate.of(2027, 3, 31), category);
        DocumentVersion wiki = version(document(true), 1, LocalDate.of(2027, 1, 1), category);

        // A fresh object with the stored id, saved through the service rather than the repository
        // so that the service's rules run.
        Category edited = titled(new Category(), "Shift " + key, null);
        edited.setId(category.getId());
        edited.setValidityPeriod(18);
        categories.save(edited, user("admin"));

        assertEquals(18, categories.get(category.getId()).getValidityPeriod());
        // The period grows from 12 to 18 and the date moves six months, from 31 March to 30
        // September, the last day of that month.
        assertEquals(LocalDate.of(2027, 9, 30), validity(current));
        assertEquals(LocalDate.of(2027, 1, 15), validity(old));
        assertEquals(LocalDate.of(2027, 1, 1), validity(wiki));
    }

    @Test
    public void theListMatchesTitlesOfTheContextLanguageOnly() {
        repository.save(titled(new Tag(), "Red " + key, "Rot " + key));
        LocaleContextHolder.setLocale(Locale.GERMAN);
        // The lower-case search finds the German title, and the English one is not searched under
        // German.
        assertEquals(Arrays.asList("Rot " + key), list("rot " + key));
        assertEquals(Collections.emptyList(), list("red " + key));
    }

    /**
     * Runs the tag list with a title filter, ordered by title, and returns the titles of the rows
     * it finds.
     */
    private List<String> list(String title) {
        MasterDataFilter filter = new MasterDataFilter();
        filter.setTitle(title);
        Table<Tag> table = new Table<>();
        table.setOrder("title");
        tags.list(table, filter);
        return table.getItems().stream().map(IMasterData::getTitle).collect(Collectors.toList());
    }

    private void assertRefused(BaseMasterDataService<?> service, long id) {
        // fail throws an AssertionError, which the catch for BPException lets through, so a delete
        // that succeeds fails the test.
        try {
            service.delete(id, user("admin"));
            fail("deleted a used entry");
        } catch (BPException e) {
            assertEquals("dms.error.entity.used", e.getMessageKey());
        }
        // The refused entry must not be flagged deleted either.
        assertFalse(service.get(id).isDeleted());
    }

    private <T extends DBPermanentEntity & IMasterData> T titled(T entry, String en, String de) {
        // Titles are keyed by language code; the German one is added only when given.
        entry.getTitles().put("EN", en);
        if (de != null) {
            entry.getTitles().put("DE", de);
        }
        return repository.save(entry);
    }

    private Document document(boolean wiki) throws BPException {
        Document document = new Document();
        document.setAuthor(user("admin"));
        document.setFolder(folders.getRootFolder().get());
        document.setIsWiki(wiki);
        return repository.save(document);
    }

    private DocumentVersion version(Document document, long number, LocalDate validity, Category category) {
        DocumentVersion version = new DocumentVersion();
        version.setDocument(document);
        version.setName("Doc " + key);
        version.setNumber("N-" + key);
        version.setVersion(number);
        version.setAuthor(user("admin"));
        version.setValidityDate(validity);
        // The first save stores the version before the category is set on the stored instance.
        version = repository.save(version);
        version.setCategory(category); // set on the stored version: the category is detached here
        return repository.save(version);
    }

    private LocalDate validity(DocumentVersion version) {
        // Reads the stored row again, so the assertion sees what the service wrote, not the object
        // in memory.
        return repository.get(DocumentVersion.class, version.getId()).getValidityDate();
    }
}
