/*
 * Keeps uploaded files in a temporary cache reached through TempFileCacheHelper and serves them
 * back by guid. uploadFile corrects the MIME type of common images, adds the file and returns a
 * JSON map whose url points at the downloadFile mapping. downloadFile looks the guid up and
 * returns the stored bytes with type, length and safety headers.
 */
package bps.module.dms.controller;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.dms.utils.TempFileCacheHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TempFilesController {
	@RequestMapping("dms/temp/{guid}")
	public ResponseEntity<byte[]> downloadFile(@PathVariable String guid, @RequestParam(required = false) String download, HttpServletRequest request) throws BPException {

		BPSFile file = new TempFileCacheHelper(request).get(guid);
		if (file != null) {
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.valueOf(file.getMimeType()));
			headers.add("Content-Length", file.getSize() + "");
			// nosniff and script-src 'none' make the browser keep the declared type and run no
			// scripts from the served content.
			headers.add("X-Content-Type-Options", "nosniff");
			headers.add("Content-Security-Policy", "script-src 'none'");
			// Any value of download, even an empty one, turns the response into an attachment.
			if (download != null)
				headers.add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			return new ResponseEntity<byte[]>(file.getContent().getBytes(), headers, HttpStatus.OK);
		} else {
			// An unknown guid ends in a BPException rather than an empty response.
			throw new BPException("NOT_FOUND", "errors.not_found");
		}
	}
	
	@RequestMapping("dms/temp/upload_file")
	public ResponseEntity<Map<String, String>> uploadFile(@RequestParam("upload") BPSFile upload, HttpServletRequest request) {

		// Detect common image types from the first bytes of the content
		if(upload.getContent().getBytes().length > 20){
			// Only content longer than 20 bytes is inspected. The checks run in the order PNG,
			// JFIF, GIF and the first match wins; if none matches, the uploaded MIME type is kept.
			byte[] header = Arrays.copyOfRange(upload.getContent().getBytes(), 0, 20);
			String h = new String(header);
			if(h.contains("PNG")){
				upload.setMimeType(MediaType.IMAGE_PNG.toString());
			} else if(h.contains("JFIF")){
				upload.setMimeType(MediaType.IMAGE_JPEG.toString());
			} else if(h.contains("GIF")){
				upload.setMimeType(MediaType.IMAGE_GIF.toString());
			}
		}
						
		String guid = new TempFileCacheHelper(request).add(upload);
				
		Map<String, String> result = new HashMap<String, String>();
		result.put("fileName", guid);
		result.put("uploaded", "1");
		// The url is relative and hits the dms/temp/{guid} download mapping above.
		result.put("url", "dms/temp/" + guid);
		
		return ResponseEntity.ok(result);
	}

}
