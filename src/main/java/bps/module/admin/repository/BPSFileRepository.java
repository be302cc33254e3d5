package bps.module.admin.repository;

import bps.module.admin.model.BPSFile;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

/**
 * Stored files by guid. {@code findOne(guid)} returns null for an unknown guid; {@code save} of a file
 * without a guid persists it (and its content) under a new guid.
 */
public interface BPSFileRepository extends CrudRepository<BPSFile, String> {

    /**
     * The file with its content loaded, or null when the guid is unknown.
     */
    @Query("select f from BPSFile f left join fetch f.content where f.guid = :guid")
    BPSFile findWithContent(@Param("guid") String guid);
}
