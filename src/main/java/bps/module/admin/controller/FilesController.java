package bps.module.admin.controller;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.repository.BPSFileRepository;

import java.nio.charset.StandardCharsets;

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
 * Serves stored files. The document module forwards here after its own permission check; a direct
 * request needs only a signed-in user.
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
    @RequestMapping(value = "/files/{guid}", method = {RequestMethod.GET, RequestMethod.HEAD})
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
        headers.setContentType(mediaType(file.getMimeType()));
        headers.setContentLength(bytes.length);
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("Content-Security-Policy", "script-src 'none'");
        headers.set(HttpHeaders.CONTENT_DISPOSITION, contentDisposition(download ? "attachment" : "inline", file.getName()));
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    private static MediaType mediaType(String mimeType) {
        if (mimeType != null && !mimeType.trim().isEmpty()) {
            try {
                return MediaType.parseMediaType(mimeType.trim());
            } catch (IllegalArgumentException e) {
                // an unparsable stored type is served as plain bytes
            }
        }
        return MediaType.APPLICATION_OCTET_STREAM;
    }

    /**
     * {@code type; filename="ascii fallback"; filename*=UTF-8''percent-encoded} (RFC 6266 / RFC 5987).
     */
    static String contentDisposition(String type, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return type;
        }
        StringBuilder ascii = new StringBuilder();
        for (char c : fileName.toCharArray()) {
            ascii.append(c >= 0x20 && c < 0x7f && c != '"' && c != '\\' ? c : '_');
        }
        return type + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encodeRfc5987(fileName);
    }

    private static String encodeRfc5987(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "!#$&+-.^_`|~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }
}
