package bps.module.admin.controller;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.repository.BPSFileRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Stand-in for the platform's admin module, which serves stored files. The document module forwards
 * here after its own permission check; a direct request needs only a signed-in user.
 */
@Controller
public class FilesController {

    private final BPSFileRepository fileRepository;

    @Autowired
    public FilesController(BPSFileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    /**
     * The file's bytes with its mime type: inline, or as an attachment when {@code download=true}.
     *
     * @throws BPException errors.not_found when no file has the guid
     */
    @RequestMapping(value = "/files/{guid}", method = RequestMethod.GET)
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<byte[]> getFile(@PathVariable("guid") String guid,
                                          @RequestParam(value = "download", required = false, defaultValue = "false") boolean download)
            throws BPException {
        BPSFile file = fileRepository.findWithContent(guid);
        if (file == null) {
            throw new BPException("NOT_FOUND", "errors.not_found");
        }
        byte[] bytes = file.getContent() != null && file.getContent().getBytes() != null
                ? file.getContent().getBytes() : new byte[0];

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(file.getMimeType() == null || file.getMimeType().isEmpty()
                ? MediaType.APPLICATION_OCTET_STREAM : MediaType.parseMediaType(file.getMimeType()));
        headers.setContentLength(bytes.length);
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("Content-Security-Policy", "script-src 'none'");
        headers.set(HttpHeaders.CONTENT_DISPOSITION, (download ? "attachment" : "inline") + "; filename=\"" + file.getName() + "\"");
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }
}
