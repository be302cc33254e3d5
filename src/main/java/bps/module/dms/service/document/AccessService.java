/*
 * Decides what a user may do with documents and folders, and supplies the user and position lists
 * offered when rights are assigned. Most can* checks pass at once for DMS_ADMIN. Otherwise,
 * document checks go to checkRightsOnDocument, which first looks for a direct user right and then
 * for a role right held by one of the user's own or deputised positions, and folder checks go to
 * checkRightsOnFolder. getUserPositions feeds both the document check and getViewAccessConditions,
 * which builds a query condition limiting results to ids the user may view.
 */
package bps.module.dms.service.document;

import bps.core.model.DBEntity;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.ConditionValue;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.dto.DocumentRoleRightDto;
import bps.module.dms.dto.DocumentUserRightDto;
import bps.module.dms.dto.FolderDto;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.folder.FolderOperation;
import bps.module.dms.model.lifecycle.LifeCycleStep;
import bps.module.dms.service.lifecycle.ILifeCycleService;
import bps.module.dms.service.notification.INotificationService;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "accessService")
public class AccessService implements IAccessService {

	/** Database access. */
	private CommonRepository commonRepository;
	/** Service for organizational structure. */
	private PositionsService positionsService;
	/** Provide operations on types of documents status and stages. */
	private ILifeCycleService lifeCycleService;
	/** Service for managing notifications. */
	private INotificationService notificationService;

	@Autowired
	public AccessService(
		CommonRepository bpsCommonRepository,
		PositionsService bpsPositionsService,
		ILifeCycleService bpsLifeCycleService,
		INotificationService notificationServiceImpl
	) {
		this.commonRepository = bpsCommonRepository;
		this.positionsService = bpsPositionsService;
		this.lifeCycleService = bpsLifeCycleService;
		this.notificationService = notificationServiceImpl;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean canViewDocument(User user, long documentId) {
		// Any of VIEW, MANAGE, APPROVE or EDIT grants viewing. The list is copied into a mutable
		// ArrayList because checkRightsOnDocument removes EDIT from it when the document is
		// locked, and a list from Arrays.asList does not support removal.
		return user.hasRight("DMS_ADMIN") ? true : checkRightsOnDocument(user, documentId,  new ArrayList<>(Arrays.asList(
				DocumentOperation.VIEW, DocumentOperation.MANAGE, DocumentOperation.APPROVE, DocumentOperation.EDIT
		)));
	}

	@Override
	public boolean canViewFolder(User user, long folderId) {
		return user.hasRight("DMS_ADMIN") ? true : checkRightsOnFolder(user, folderId, FolderOperation.VIEW);
	}

	@Override
	public boolean canEditDocument(User user, long documentId) {
		// Example: for a locked document, [EDIT, MANAGE] is reduced to [MANAGE], so only a manage
		// right still grants editing.
		return user.hasRight("DMS_ADMIN") ? true : checkRightsOnDocument(user, documentId, new ArrayList<>(Arrays.asList(
				DocumentOperation.EDIT, DocumentOperation.MANAGE
		)));
	}
	
	@Override
	@Transactional
	public boolean canEditDocument(User user, DocumentForm form) {
		if (user.hasRight("DMS_ADMIN")) {
			return true;
		}
		
		// Only the form's id is used, so this gives the same result as the id-based overload.
		return checkRightsOnDocument(user, form.getId(), new ArrayList<>(Arrays.asList(
				DocumentOperation.EDIT, DocumentOperation.MANAGE
		)));
	}
	
	@Override
	public boolean canEditFolder(User user, long folderId) {
		return user.hasRight("DMS_ADMIN") ? true : checkRightsOnFolder(user, folderId, FolderOperation.EDIT);
	}

	@Override
	public boolean canManageDocument(User user, long documentId) {
		return user.hasRight("DMS_ADMIN") ? true : checkRightsOnDocument(user, documentId, Collections.singletonList(DocumentOperation.MANAGE));
	}
	
	@Override
	@Transactional
	public boolean canDeleteFolder(User user, long folderId) {
		// delete folder only for users with both admin and manager rights
		if (!user.hasRight("DMS_ADMIN") || !user.hasRight("DMS_MANAGER")) {
			return false;
		}

		Folder folder = commonRepository.get(Folder.class, folderId);
		// The folder must exist, every subfolder and document must already be marked deleted, and
		// there must be a parent, so the root folder is never deletable. An empty collection
		// passes allMatch, so a folder with no children qualifies.
		return folder != null &&
			(folder.getSubFolders() == null || folder.getSubFolders().stream().allMatch(DBPermanentEntity::isDeleted)) &&
			(folder.getDocumentsOrEmpty() == null || folder.getDocumentsOrEmpty().stream().allMatch(DBPermanentEntity::isDeleted)) &&
			folder.getParentFolder() != null;
	}
	
	@Override
	public FolderDto accessFolders(User user, FolderDto folder) {
		// recursively removes subfolders the user cannot view
		if (canViewFolder(user, folder.getId())) {
			SortedSet<FolderDto> subFolders = folder.getSubFolders();
			// Rejected children are collected and removed after the loop, because removing from
			// the sorted set while iterating it would break the iterator. A rejected child is
			// dropped with its whole subtree, since its descendants are never visited.
			List<FolderDto> removes = new ArrayList<>();
			for (FolderDto sub : subFolders) {
				if (accessFolders(user, sub) == null) {
					removes.add(sub);
				}
			}
			subFolders.removeAll(removes);
			return folder;
		} else {
			return null;
		}
	}

	@Override
	public boolean canApproveDocument(User user, long documentId) {
		return user.hasRight("DMS_ADMIN") ? true : checkRightsOnDocument(user, documentId, Collections.singletonList(DocumentOperation.APPROVE));
	}
	
	@Override
	@Transactional
	public List<MasterDataDto> getAllUsers(String term) {
		// Finds undeleted, enabled users who hold DMS_ADMIN or DMS_MANAGER and whose name in
		// either order, login or acronym contains the term. The distinct flag keeps a user holding
		// both rights from appearing twice after the join. Each value has the form id:::full name,
		// e.g. id 42 and name "A B" give "42:::A B".
		return commonRepository
				.all(
					User.class,
					new Filter().distinct(true)
							.join(Join.joinLeft("rights", "r", true))
							.where(
									Condition.equal("deleted", false),
									Condition.equal("disabled", false),
									Filter.or(
											Condition.anywhere(Condition.concat("firstName", "lastName").delimiter(" "), term).ifNotEmpty(),
											Condition.anywhere(Condition.concat("lastName", "firstName").delimiter(" "), term).ifNotEmpty(),
											Condition.anywhere("login", term).ifNotEmpty(),
											Condition.anywhere("acronym", term).ifNotEmpty()
									),
									Filter.or(Condition.equal("r.name", "DMS_ADMIN"), Condition.equal("r.name", "DMS_MANAGER"))
									)
				).stream()
				.map(x -> new MasterDataDto(x.getFullName(), String.format("%s%s%s", x.getId().toString(), ":::", x.getFullName())))
				.collect(Collectors.toList());
	}
	
	@Override
	@Transactional
	public List<Position> getRolesForRights() {
		return commonRepository.all(Position.class);
	}
	
	/**
	 * Checks if the given user can execute permission on object.
	 * @param user User.
	 * @param documentId Document id.
	 * @param operations List of operations.
	 * @return Verification result.
	 */
	@Transactional(readOnly = true)
	private boolean checkRightsOnDocument(User user, long documentId, List<DocumentOperation> operations) {
		// check conditions
		if (user == null || operations == null || operations.size() == 0) {
			return false;
		}
		
		// if document is locked - remove edit to check view option
		Document document = commonRepository.get(Document.class, documentId);
		// getLock is tested for null before unboxing. The removal changes the caller's list, which
		// is why callers pass a fresh mutable copy.
		if (document != null && document.getLock() != null && document.getLock()) {
			operations.remove(DocumentOperation.EDIT);
		}
		
		// check by user
		Document documentByUserRight = commonRepository.find(Document.class, new Filter().join(Join.joinLeft("userRightList", "userRight")).where(
				Condition.equal("userRight.user", user),
				Condition.equal("id", documentId),
				Condition.in("userRight.operation", operations)
		));
		// A direct user right is enough. Before returning true, the document is reloaded with its
		// versions and right lists, and if the latest version's classification asks for it, the
		// access is reported to the notification service.
		if (documentByUserRight != null) {
			Document doc = commonRepository.find(
					Document.class,
					new Filter().where(Condition.equal("id", documentId)),
					new String[] { "documentVersions","userRightList","roleRightList" }
			);
			if (doc != null) {
				doc.getLastVersion().ifPresent(x -> {
					if (x.getClassification() != null && x.getClassification().getNotifyIfAccess()) {
						notificationService.notifyAboutAccessToConfidential(doc, user);
					}
				});
			}
			
			return true;
		}
		
		// check by position
		List<Position> positionsToCheck = getUserPositions(user);
		// Without any own or deputy position no role right can match, so the role query is
		// skipped.
		if (positionsToCheck.size() == 0) {
			return false;
		}
		// Matches when any of the positions holds a role right with any of the remaining
		// operations on this document.
		List<Document> documentsByRoleRight = commonRepository.all(Document.class, new Filter().join(Join.joinLeft("roleRightList", "roleRight")).where(
				Condition.in("roleRight.position", positionsToCheck),
				Condition.equal("document.id", documentId),
				Condition.in("roleRight.operation", operations)
		));
		
		boolean result = documentsByRoleRight != null && documentsByRoleRight.size() > 0;
		// The same confidential-access notification as for user rights, but only the versions are
		// fetched.
		if (result) {
			Document doc = commonRepository.find(Document.class, new Filter().where(
					Condition.equal("id", documentId)), new String[] { "documentVersions" });
			if (doc != null) {
				doc.getLastVersion().ifPresent(x -> {
					if (x.getClassification() != null && x.getClassification().getNotifyIfAccess()) {
						notificationService.notifyAboutAccessToConfidential(doc, user);
					}
				});
			}
		}
		
		return result;
	}
	
	@Override
	public List<Position> getUserPositions(User user) {
		// Positions held directly and positions held as an active deputy are merged. The HashSet
		// keeps a position found in both only once, so the order of the returned list is not
		// defined.
		List<Position> positions = positionsService.getUserPositions(user.getId()).stream().map(UserPosition::getPosition).collect(Collectors.toList());
		List<Position> deputyPositions = positionsService.getActiveDeputiesOfUser(user).stream().map(UserPosition::getPosition).collect(Collectors.toList());
		
		Set<Position> positionsToCheck = new HashSet<>();
		positionsToCheck.addAll(positions);
		positionsToCheck.addAll(deputyPositions);
		return new ArrayList<>(positionsToCheck);
	}
	
	/**
	 * Checks if the given user can execute permission on object.
	 * @param user User.
	 * @param folderId Id folder of checked.
	 * @param operation Operation.
	 * @return Verification result.
	 */
	@Transactional(readOnly = true)
	private boolean checkRightsOnFolder(User user, long folderId, FolderOperation operation) {
		// check conditions
		if (operation == null || user == null) {
			return false;
		}
		// role check
		if (operation != FolderOperation.VIEW && !user.hasRight("DMS_ADMIN") && !user.hasRight("DMS_MANAGER")) {
			return false;
		}

		Folder childFolder = commonRepository.get(Folder.class, folderId);
		if (childFolder == null) {
			return false;
		}
		
		// DELETE is judged on the parent of the given folder: it passes only when that parent
		// itself has a parent and has no subfolders and no documents. Any other operation passes
		// once the folder exists.
		Folder folder = childFolder.getParentFolder();
		return operation != FolderOperation.DELETE || (folder.getParentFolder() != null &&
				(folder.getSubFolders() == null || folder.getSubFolders().size() <= 0) &&
				(folder.getDocumentsOrEmpty() == null || folder.getDocumentsOrEmpty().size() <= 0));
	}
	
	@Override
	@Transactional
	public List<User> getUsersForManagersRights(String term) {
		// Uses the same filter as getAllUsers but returns the user entities. It serves rights
		// other than VIEW.
		return commonRepository
				.all(
					User.class,
					new Filter().distinct(true)
							.join(Join.joinLeft("rights", "r", true))
							.where(
									Condition.equal("deleted", false),
									Condition.equal("disabled", false),
									Filter.or(
											Condition.anywhere(Condition.concat("firstName", "lastName").delimiter(" "), term).ifNotEmpty(),
											Condition.anywhere(Condition.concat("lastName", "firstName").delimiter(" "), term).ifNotEmpty(),
											Condition.anywhere("login", term).ifNotEmpty(),
											Condition.anywhere("acronym", term).ifNotEmpty()
									),
									Filter.or(Condition.equal("r.name", "DMS_ADMIN"), Condition.equal("r.name", "DMS_MANAGER"))
									)
				);
	}
	
	@Override
	public List<DocumentUserRightDto> getDocumentUserRights(Long documentId, DocumentOperation operation, String hint) {
		List<User> allowedUsers;
		// VIEW may be granted to any DMS user, admin or manager; every other operation only to
		// admins and managers. Each DTO carries right id 0 with the user's id and full name.
		if (operation == DocumentOperation.VIEW) {
			allowedUsers = getActiveUsersForRights(hint);
		} else {
			allowedUsers = getUsersForManagersRights(hint);
		}
		return allowedUsers.stream().map(user -> new DocumentUserRightDto(0L, user.getId(), user.getFullName())).collect(Collectors.toList());
	}
	
	@Override
	public List<DocumentRoleRightDto> getDocumentRoleRights(Long documentId, DocumentOperation operation) {
		// Offers every position, whatever the document or operation, each with right id 0.
		return getRolesForRights().stream().map(role -> new DocumentRoleRightDto(0L, role.getId(), role.getTitle())).collect(Collectors.toList());
	}
	
	@Override
	@Transactional(readOnly = true)
	public boolean filterStatuses(List<MasterDataDto> statuses, User user, long documentId) {
		if (statuses != null) {
			// Takes the first automatic step of the life cycle that requires approval, and removes
			// its status from the list when the user cannot approve the document. Example: if that
			// step's status id is 7, an entry with id "7" is dropped for a non-approver. The list
			// is changed in place and true is always returned.
			Optional<LifeCycleStep> step = lifeCycleService.byRequireApproveFlag(true).getSteps().stream()
					.filter(LifeCycleStep::getAutoStep)
					.findFirst();
			step.ifPresent(s -> statuses.removeIf(x -> Objects.equals(s.getStatus().getId().toString(), x.getId()) && !canApproveDocument(user, documentId)));
		}
		
		return true;
	}
	
	@Override
	@Transactional
	public ConditionValue getViewAccessConditions(User user) {
		List<Long> positions = getUserPositions(user).stream().map(DBEntity::getId).collect(Collectors.toList());
		
		// With no positions, only direct user rights count. Otherwise an id matches if it is the
		// last version of a non-deleted, non-wiki document on which the user holds a user right,
		// or on which one of the user's positions holds a role right.
		if (positions == null || positions.size() == 0) {
			return Condition.inSubquery("id",
					"SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1 join d1.userRightList url " +
							"where d1.deleted = false and url.user.id = :userId and isWiki = false",
					Condition.placeholder("userId", user.getId()));
		} else {
			return Filter.or(
					Condition.inSubquery("id",
							"SELECT d1.lastVersionId FROM " + Document.class.getName() + " d1 join d1.userRightList url " +
									"where d1.deleted = false and url.user.id = :userId and isWiki = false",
							Condition.placeholder("userId", user.getId())),
					Condition.inSubquery("id",
							"SELECT d2.lastVersionId FROM " + Document.class.getName() + " d2 join d2.roleRightList rrl " +
									"where d2.deleted = false and rrl.position.id in (:positions) and isWiki = false",
							Condition.placeholder("positions", positions)).ifNotEmpty()
			);
		}
	}
	
	@Transactional
	private List<User> getActiveUsersForRights(String term) {
		return commonRepository
				.all(
					User.class,
					new Filter().distinct(true)
							.join(Join.joinLeft("rights", "r", true))
							.where(
									Condition.equal("deleted", false),
									Condition.equal("disabled", false),
									Filter.or(
											Condition.anywhere(Condition.concat("firstName", "lastName").delimiter(" "), term).ifNotEmpty(),
											Condition.anywhere(Condition.concat("lastName", "firstName").delimiter(" "), term).ifNotEmpty(),
											Condition.anywhere("login", term).ifNotEmpty(),
											Condition.anywhere("acronym", term).ifNotEmpty()
									),
									Filter.or(Condition.equal("r.name", "DMS_USER"), Condition.equal("r.name", "DMS_ADMIN"), Condition.equal("r.name", "DMS_MANAGER"))
									)
				);
	}
	
}
