/*
 * Declares the recording of document changes: a log entry for a move from one version to another,
 * access changes between two document states, and single access events by a user; list fills a
 * caller's table with the changelog for an id.
 */
package bps.module.dms.service.document;

import bps.core.repository.Table;
import bps.module.admin.model.User;
import bps.module.dms.model.document.ChangeLogAccessType;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentVersion;

import org.springframework.transaction.annotation.Transactional;

public interface IChangelogService {
    void logDocumentVersion(DocumentVersion oldVersion, DocumentVersion newVersion);

    void logAccessChangelog(Document currentDoc, Document newDoc);

    /**
     * Varargs, so callers may pass no argument, one or several.
     */
    void logAccessEvent(Long documentId, User currentUser, ChangeLogAccessType type, String ... args);

    @Transactional
    void list(Table<DocumentChangelog> table, long id);
}
