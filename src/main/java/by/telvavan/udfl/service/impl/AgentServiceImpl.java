/*
 * Runs the agent's actions against pack files and a remote service. processing dispatches on a
 * case-insensitive method name: status signs a file id, posts it and saves the reply under the
 * status folder, while send and valid walk a directory's *.json files through fileProcessing. Each
 * file is validated by FlkService; in send mode it is also signed detached, zipped with its
 * signature, saved beside the source as .zip, posted as multipart, and the reply written to a
 * .send file. I/O and validation failures for a file go to a .err file beside it and the loop
 * moves on.
 */
package by.telvavan.udfl.service.impl;

import by.telvavan.jce.init.JceInitService;
import by.telvavan.udfl.exeption.AgentExeption;
import by.telvavan.udfl.exeption.FlkExeption;
import by.telvavan.udfl.model.MethodElement;
import by.telvavan.udfl.service.AgentService;
import by.telvavan.udfl.service.AvJceService;
import by.telvavan.udfl.service.FlkService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

@Service
public class AgentServiceImpl implements AgentService {
    private static final Logger log = LoggerFactory.getLogger(AgentServiceImpl.class);

    @Autowired
    private AvJceService avJceService;
    @Autowired
    private JceInitService jceInitService;
    @Autowired
    private FlkService flkService;

    /**
     * When true (the default) both HTTP calls use the JCE client built with the root certificate;
     * when false, a default HttpClient.
     */
    @Value("${app.config.tls-stb:true}")
    boolean isTlsStb;
    /**
     * Has no default value; used only for the status method.
     */
    @Value("${app.config.url.status}")
    private String urlStatus;
    @Value("${app.config.url.send}")
    private String urlSend;
    /**
     * Default "status", relative to the working directory unless absolute; status replies are
     * stored here as <fileId>.json.
     */
    @Value("${app.config.folder-save-status:status}")
    private String folderSaveStatus;

    /**
     * Runs once after injection; an existing folder is not an error, and a failure is only logged,
     * so later status writes there fail and are logged by writeLog.
     */
    @PostConstruct
    void createDirectories() {
        try {
            Files.createDirectories(Paths.get(folderSaveStatus));
        } catch (IOException e) {
            log.error("Error create folder 'status'", e);
        }
    }

    /**
     * The checks are independent ifs, not else-if; a method name matching none of them is silently
     * ignored. For status, option is the file id; for send and valid it is a directory.
     */
    @Override
    public void processing(String method, String option) throws AgentExeption {
        if (MethodElement.STATUS.value().equalsIgnoreCase(method)) {
            requestStatus(option, urlStatus);
        }
        if (MethodElement.SEND.value().equalsIgnoreCase(method)) {
            requestSendDoc(option);
        }
        if (MethodElement.VALID.value().equalsIgnoreCase(method)) {
            requestValidating(option);
        }
    }

    /**
     * Validation only: fileProcessing with sendFile=false passes no certificate and neither signs
     * nor sends. The glob lists top-level entries ending in .json; subfolders are not entered.
     */
    public void requestValidating(String sendDirectory) throws AgentExeption {
        log.debug("===== начали обработку в: {}", sendDirectory);
        try (DirectoryStream<Path> streamFiles = Files.newDirectoryStream(Paths.get(sendDirectory), "*.json")) {
            streamFiles.forEach(file -> fileProcessing(sendDirectory, file, false));
        } catch (NotDirectoryException e) {
            log.error("sendDirectory not found!", e);
            throw new AgentExeption("sendDirectory not found! " + sendDirectory, e);
        } catch (IOException e) {
            log.error("Error on validating doc!", e);
            throw new AgentExeption("Error on validating doc! " + e, e);
        }
        log.debug("===== завершили обработку в: {}", sendDirectory);
    }

    /**
     * Same walk as requestValidating but with sendFile=true, so each valid file is also signed,
     * zipped and posted.
     */
    public void requestSendDoc(String sendDirectory) throws AgentExeption {
        log.debug("===== начали обработку в {}, urlSend: {}", sendDirectory, urlSend);
        try (DirectoryStream<Path> streamFiles = Files.newDirectoryStream(Paths.get(sendDirectory), "*.json")) {
            streamFiles.forEach(file -> fileProcessing(sendDirectory, file, true));
        } catch (NotDirectoryException e) {
            log.error("sendDirectory not found!", e);
            throw new AgentExeption("sendDirectory not found! " + sendDirectory, e);
        } catch (IOException e) {
            log.error("Error on send doc!", e);
            throw new AgentExeption("Error on send doc! " + e, e);
        }
        log.debug("===== завершили обработку в {}", sendDirectory);
    }

    private void fileProcessing(String sendDirectory, Path file, boolean sendFile) {
        log.trace("взяли в обработку файл: {}", file.getFileName().toString());
        try {
            // The whole file is read into memory once; the same bytes are validated, signed and
            // zipped.
            byte[] packContentJson = Files.readAllBytes(file);
            // The certificate is fetched only in send mode; validation mode passes null.
            flkService.validatingPack(file.getFileName().toString(), packContentJson, sendFile ? avJceService.getUserCertificate() : null);
            if (sendFile) {
                // Detached signature, so the .sgn entry holds only the signature and the JSON
                // travels as the zip's other entry.
                byte[] packContentSgn = avJceService.signDoc(packContentJson, true);
                byte[] zipdata = zipping(file.getFileName().toString(), packContentJson, packContentSgn);
                // e.g. in/a.json is saved as in/a.zip; String.replace rewrites every ".json" in
                // the path. The zip is written before the post, so it stays on disk even when
                // sending fails.
                saveFile(zipdata, file.toString().replace(".json", ".zip"));
                String zipname = file.getFileName().toString().replace(".json", ".zip");
                // If this throws, the .send file and the delete are skipped and the catch below
                // writes the message to the .err file.
                String status = sendPackContentZip(zipdata, zipname, urlSend);
                // The .send file holds the raw 2xx body, e.g. a.json gives <sendDirectory>/a.send.
                writeLog(sendDirectory + File.separator + file.getFileName().toString().replace(".json", ".send"), status);
                // The source is deleted only after a 2xx reply; any other status throws above and
                // leaves it with an .err.
                if (Files.deleteIfExists(file)) {
                    log.info("File {} deleted", file);
                }
            }
        } catch (IOException | FlkExeption e) {
            // A null exception message is written as the text "null", since PrintWriter.print
            // prints null that way.
            writeLog(sendDirectory + File.separator + file.getFileName().toString().replace(".json", ".err"), e.getMessage());
        }
        log.trace("обработали файл: {}", file.getFileName().toString());
    }

    /**
     * The id is signed non-detached, so the CMS carries the id itself, and its Base64 goes out as
     * {"cms":"..."}. The reply body is saved whatever the HTTP status, unlike sendPackContentZip,
     * which rejects 300 and above.
     */
    public void requestStatus(String fileId, String url) throws AgentExeption {
        log.trace("get status fileId: {}, url: {}", fileId, url);
        try {
            // getBytes() uses the platform default charset.
            byte[] signFileId = avJceService.signDoc(fileId.getBytes(), false);
            String cms = Base64Utils.encodeToString(signFileId);
            HttpPost request = new HttpPost(url);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            // Base64 output has no quotes or backslashes, so plain concatenation yields
            // well-formed JSON.
            request.setEntity(new StringEntity("{\"cms\":\"" + cms + "\"}"));
            log.info("запрос: id: {}, url: {}", fileId, url);
            try (CloseableHttpClient httpClient = getCloseableHttpClient(isTlsStb);
                 CloseableHttpResponse response = httpClient.execute(request)) {
                StatusLine statusLine = response.getStatusLine();
                log.trace("StatusLine: {} - {}", statusLine.getStatusCode(), statusLine.getReasonPhrase());
                String status = EntityUtils.toString(response.getEntity());
                log.info("ответ: {}", status);
                writeLog(folderSaveStatus + File.separator + fileId + ".json", status);
            }
        } catch (IOException e) {
            log.error("Error GET status for fileId=" + fileId, e);
            // This .err file is written relative to the working directory, not to
            // folderSaveStatus.
            writeLog(fileId + ".err", e.getMessage());
        }
    }

    /**
     * A new client per request; callers close it through their try-with-resources.
     */
    private CloseableHttpClient getCloseableHttpClient(boolean isTlsStb) {
        return isTlsStb ? jceInitService.getCloseableHttpClientWithROOTCertificate() : HttpClients.createDefault();
    }

    /**
     * Returns the raw response body of a 2xx reply; any other status throws HttpResponseException
     * with the body, as do I/O and parse failures.
     */
    private String sendPackContentZip(byte[] zip, String zipname, String url) throws ParseException, IOException {
        log.debug("отправляем файл: {} на: {}", zipname, url);
        HttpPost request = new HttpPost(url);
        request.setHeader("Accept", "application/json");

        // The zip goes as the "files" part with its .zip name as filename; "client" and "docType"
        // are fixed text parts.
        ByteArrayBody files = new ByteArrayBody(zip, ContentType.DEFAULT_BINARY, zipname);
        StringBody client = new StringBody("udfl-agent-cli", ContentType.TEXT_PLAIN);
        StringBody docType = new StringBody("AGENT_UL", ContentType.TEXT_PLAIN);
        HttpEntity reqEntity = MultipartEntityBuilder.create()
                .addPart("client", client)
                .addPart("docType", docType)
                .addPart("files", files)
                .build();

        request.setEntity(reqEntity);
        try (CloseableHttpClient httpClient = getCloseableHttpClient(isTlsStb);
             CloseableHttpResponse response = httpClient.execute(request)) {
            StatusLine statusLine = response.getStatusLine();
            log.trace("StatusLine: {} - {}", statusLine.getStatusCode(), statusLine.getReasonPhrase());
            String status = EntityUtils.toString(response.getEntity());
            log.info("получили ответ: {}", status);
            // e.g. a 400 reply puts its body in the exception message, which fileProcessing then
            // writes to the .err file.
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), status);
            }
            return status;
        }
    }

    /**
     * Overwrites any existing file, using FileWriter's platform default charset; failures are only
     * logged, so callers never learn of them.
     */
    private void writeLog(String fileName, String text) {
        try (FileWriter fileWriter = new FileWriter(fileName);
             PrintWriter printWriter = new PrintWriter(fileWriter)) {
            printWriter.print(text);
        } catch (IOException e) {
            log.error("Error write file " + fileName, e);
        }
    }

    private void saveFile(byte[] fileContent, String filePath) {
        // Null or empty content writes nothing and creates no file.
        if (Objects.isNull(fileContent) || fileContent.length == 0) {
            return;
        }
        try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
            outputStream.write(fileContent);
            log.trace("save file: {}", filePath);
        } catch (IOException e) {
            log.error("Error on save file!", e);
        }
    }

    /**
     * Builds the zip in memory with two entries: fileName holding the JSON and the same name with
     * .sgn holding the signature, e.g. a.json and a.sgn.
     */
    private byte[] zipping(String fileName, byte[] json, byte[] sgn) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(baos);

        ZipEntry zipEntryJson = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntryJson);
        zipOut.write(json);

        ZipEntry zipEntrySgn = new ZipEntry(fileName.replace(".json", ".sgn"));
        zipOut.putNextEntry(zipEntrySgn);
        zipOut.write(sgn);

        // close writes the central directory, so the bytes must be taken only after it or the
        // archive is incomplete.
        zipOut.close();
        byte[] zip = baos.toByteArray();
        baos.close();

        log.debug("make Zip for files: '{}'", fileName);
        return zip;
    }
}
