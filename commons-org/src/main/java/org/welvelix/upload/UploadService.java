package org.welvelix.upload;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.core.FileUploadSizeException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PortalContainerInfo;
import org.welvelix.container.xml.ValueParam;

/**
 * Receives the files uploaded under an upload id, by a browser or with a single-use token, stages
 * them under {@code <upload.location>/<container name>/eXoUpload} and keeps them until they are
 * removed.
 * <p>
 * Init params: {@code upload.limit.size}, the limit in MB of an id without its own;
 * {@code upload.location}, the staging root, {@code java.io.tmpdir} when blank or missing;
 * {@code upload.token.validity.seconds}, how long a token can be used.
 */
public class UploadService {

  /**
   * The multipliers to bytes: KB is 1,024 and MB is 1,048,576.
   */
  public enum UploadUnit {
    B(1), KB(1024), MB(1024 * 1024);

    private final long bytes;

    UploadUnit(long bytes) {
      this.bytes = bytes;
    }
  }

  public static class UploadLimit {

    private final long       limit;

    private final UploadUnit unit;

    public UploadLimit(long limit, UploadUnit unit) {
      this.limit = limit;
      this.unit = unit;
    }

    /**
     * A limit of 5 KB gives 5 * 1,024 = 5,120 bytes, and a token of 10 B gives 10.
     */
    long bytes() {
      return limit * unit.bytes;
    }
  }

  /**
   * created is a System.nanoTime reading, so it is meaningful only as a difference with another
   * reading in the same JVM.
   */
  private record Token(String user, String uploadId, long size, long created) {
  }

  /** The multipart framing that a request may carry beyond the declared size of its file. */
  private static final long                     REQUEST_OVERHEAD     = 1024L * 16;

  private static final String                   SESSION_STACK        = "uploadResourcesStack";

  /**
   * The pattern is searched anywhere in the file, ignoring case. It matches a script tag, an on...
   * attribute followed by an equals sign, or a javascript: URL.
   */
  private static final Pattern                  SCRIPTED_SVG         = Pattern.compile("(?i)<script|\\son\\w+\\s*=|javascript:");

  private static final SecureRandom             RANDOM               = new SecureRandom();

  /**
   * The token path relies on putIfAbsent and remove(key, value) being atomic on this map.
   */
  private final Map<String, UploadResource>     uploadResources      = new ConcurrentHashMap<>();

  /** Guarded by its own monitor. */
  private final Map<String, UploadLimit>        uploadLimits         = Collections.synchronizedMap(new HashMap<>());

  private final Map<String, Token>              tokens               = new ConcurrentHashMap<>();

  /** The token uploads registered but not yet written and validated. */
  private final Set<UploadResource>             pendingTokenUploads  = ConcurrentHashMap.newKeySet();

  private final File                            uploadLocation;

  private final UploadLimit                     defaultLimit;

  private final long                            tokenValidityNanos;

  private MimeTypeUploadPlugin                  mimeTypePlugin;

  public UploadService(PortalContainerInfo containerInfo, InitParams params) {
    // The value is trimmed first, so a value of spaces falls back to java.io.tmpdir like a missing
    // one.
    String location = value(params, "upload.location", "").trim();
    String root = location.isEmpty() ? System.getProperty("java.io.tmpdir") : location;
    uploadLocation = new File(root, containerInfo.getContainerName() + "/eXoUpload");
    String limit = value(params, "upload.limit.size", null);
    // The value is in MB, so 1 caps every id without its own limit at 1,048,576 bytes. Without the
    // param, such ids have no limit.
    defaultLimit = limit == null ? null : new UploadLimit(Long.parseLong(limit.trim()), UploadUnit.MB);
    // Seconds are converted to nanoseconds, so the default 600 is 600,000,000,000 ns. A value of 0
    // expires every token on use.
    tokenValidityNanos = Long.parseLong(value(params, "upload.token.validity.seconds", "600").trim()) * 1_000_000_000L;
  }

  public void register(MimeTypeUploadPlugin plugin) {
    mimeTypePlugin = plugin;
  }

  /**
   * Gives a single-use token that lets the user upload one file of at most the given size under
   * the id.
   */
  public String createUploadToken(String user, String uploadId, long size) {
    // Separators and ".." are refused, so the id stays a single name in the staging folder. The
    // upload checks the registration again, since the id can be taken after the token is issued.
    if (user == null || user.isBlank() || uploadId == null || uploadId.isEmpty() || uploadId.contains("/")
        || uploadId.contains("\\") || uploadId.contains("..") || size <= 0 || uploadResources.containsKey(uploadId)) {
      throw new IllegalArgumentException("A token needs a user, a plain upload id not in use and a positive size");
    }
    // 32 bytes give 43 URL-safe Base64 characters without padding, and the token carries neither
    // the user nor the id.
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    tokens.put(token, new Token(user, uploadId, size, System.nanoTime()));
    // The declared size becomes the id's limit in bytes. It replaces any earlier limit of the id,
    // including one set by an earlier token.
    uploadLimits.put(uploadId, new UploadLimit(size, UploadUnit.B));
    return token;
  }

  /**
   * Uploads the file of the request under the id for the user of the token, which is used up. The
   * resource is handed out to its owner once its file is written and validated.
   */
  public UploadResource createUploadResourceWithToken(String token,
                                                      String uploadId,
                                                      HttpServletRequest request) throws IllegalAccessException,
                                                                                  ObjectAlreadyExistsException,
                                                                                  IOException {
    // Removing the token is what uses it up. A token presented once is gone, even when it is
    // refused for another id, for expiry or for a failed upload.
    Token granted = token == null ? null : tokens.remove(token);
    // The age is a difference of nanoTime readings. An age equal to the validity already counts as
    // expired.
    if (granted == null || !granted.uploadId().equals(uploadId) || System.nanoTime() - granted.created() >= tokenValidityNanos) {
      throw new IllegalAccessException("upload.token.invalid");
    }
    try {
      // This refuses early, before the body is read. Under concurrency, the check that decides is
      // the putIfAbsent in upload.
      if (uploadResources.containsKey(uploadId)) {
        throw new ObjectAlreadyExistsException("upload.id.alreadyInUse");
      }
      long contentLength = request.getContentLengthLong();
      // A length of -1, meaning unknown, is refused. A 10-byte token allows a Content-Length up to
      // 10 + 16,384 = 16,394.
      if (contentLength < 0 || contentLength > granted.size() + REQUEST_OVERHEAD) {
        throw new FileUploadSizeException("The request is larger than the declared file",
                                          granted.size() + REQUEST_OVERHEAD,
                                          contentLength);
      }
      return upload(uploadId, granted.user(), request, true);
    } finally {
      // The limit is released on every outcome. upload has read it before this runs.
      uploadLimits.remove(uploadId);
    }
  }

  /**
   * Uploads the file of a browser's request under the id, owned by the request's user.
   */
  public void createUploadResource(String uploadId, HttpServletRequest request) throws IOException {
    try {
      // getRemoteUser may give null. The resource then has no owner, and the owner-checked
      // accessors never return it.
      upload(uploadId, request.getRemoteUser(), request, false);
    } catch (ObjectAlreadyExistsException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Registers the resource under its id, in place of any other.
   */
  public void createUploadResource(UploadResource resource) {
    // Owner and pending state are not checked, and the file of a replaced resource stays on disk.
    uploadResources.put(resource.getUploadId(), resource);
  }

  public UploadResource getUploadResource(String uploadId) {
    return uploadId == null ? null : uploadResources.get(uploadId);
  }

  /**
   * @return the resource of the id if the user owns it; while a token upload is not yet written
   *         and validated, a placeholder without file
   */
  public UploadResource getUploadResource(String uploadId, String user) {
    UploadResource resource = getUploadResource(uploadId);
    if (resource == null || user == null || !user.equals(resource.getOwner())) {
      return null;
    }
    // Until validation, the owner sees status uploading and no store location, so the staged file
    // cannot be reached through this lookup.
    if (pendingTokenUploads.contains(resource)) {
      UploadResource placeholder = new UploadResource(uploadId, resource.getFileName());
      placeholder.setOwner(user);
      return placeholder;
    }
    return resource;
  }

  public void removeUploadResource(String uploadId) {
    UploadResource resource = uploadId == null ? null : uploadResources.remove(uploadId);
    if (resource != null) {
      deleteFile(resource);
    }
  }

  /**
   * Removes the resource of the id and its file if the user owns it and it is handed out.
   *
   * @return true when it was removed
   */
  public boolean removeUploadResource(String uploadId, String user) {
    UploadResource resource = getUploadResource(uploadId, user);
    // The pending test looks at the registered entry, since the lookup may have returned a
    // placeholder. remove(uploadId, resource) removes only that same object, so a concurrent
    // replacement survives.
    if (resource == null || pendingTokenUploads.contains(uploadResources.get(uploadId))
        || !uploadResources.remove(uploadId, resource)) {
      return false;
    }
    deleteFile(resource);
    return true;
  }

  public void addUploadLimit(String uploadId, int limit, UploadUnit unit) {
    uploadLimits.put(uploadId, new UploadLimit(limit, unit));
  }

  public Map<String, UploadLimit> getUploadLimits() {
    return uploadLimits;
  }

  private UploadResource upload(String uploadId,
                                String owner,
                                HttpServletRequest request,
                                boolean withToken) throws ObjectAlreadyExistsException, IOException {
    // The normalized path must sit directly in the staging folder. "../x" or "a/b" has another
    // parent and is refused before the body is parsed.
    if (!uploadLocation.toPath().normalize().equals(new File(uploadLocation, uploadId).toPath().normalize().getParent())) {
      throw new IllegalArgumentException("upload.id.invalid");
    }
    // The limit is read before parsing. A null default means that an id without its own limit has
    // none.
    UploadLimit limit = uploadLimits.getOrDefault(uploadId, defaultLimit);
    JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> parser =
                                                                      new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
    List<DiskFileItem> items = parser.parseRequest(request);
    UploadResource resource = null;
    try {
      // Form fields are ignored. A request with no file part, or with several, is refused.
      List<DiskFileItem> files = items.stream().filter(item -> !item.isFormField()).toList();
      if (files.size() != 1) {
        throw new FileUploadException("You can upload 1 file per request");
      }
      DiskFileItem file = files.get(0);
      resource = new UploadResource(uploadId, file.getName());
      resource.setOwner(owner);
      resource.setStoreLocation(new File(uploadLocation, uploadId).getPath());
      // The resource is marked uploaded before its file is written. Meanwhile a token upload stays
      // hidden behind the pending set.
      resource.setStatus(UploadResource.UPLOADED_STATUS);
      if (withToken) {
        // The resource joins the pending set before it is registered, so its owner never gets the
        // registered object before validation.
        pendingTokenUploads.add(resource);
        if (uploadResources.putIfAbsent(uploadId, resource) != null) {
          pendingTokenUploads.remove(resource);
          // The resource is nulled so that the catch leaves the other registration of the id, and
          // its file, alone.
          resource = null;
          throw new ObjectAlreadyExistsException("upload.id.alreadyInUse");
        }
      } else {
        // A browser upload replaces any resource of the id without deleting that resource's file.
        uploadResources.put(uploadId, resource);
      }
      String mimeType = mimeTypePlugin == null ? null : mimeTypePlugin.getMimeType(file.getName());
      // The plugin's table takes precedence over the content type the client declared.
      resource.setMimeType(mimeType != null ? mimeType : file.getContentType());
      // The check uses the bytes actually written. A refusal goes to the catch, which unregisters
      // the resource and deletes its file.
      validate(write(file, resource), limit, resource, file);
      // Only from here on does the owner-checked lookup hand out the real resource.
      pendingTokenUploads.remove(resource);
      rememberInSession(request, uploadId);
      return resource;
    } catch (IOException | RuntimeException e) {
      if (resource != null) {
        // Only this upload's own registration is undone: another may have taken the id meanwhile.
        if (uploadResources.remove(uploadId, resource)) {
          deleteFile(resource);
        }
        // The resource leaves the pending set last, after unregistering and deleting, so a refused
        // upload is never handed out during its cleanup.
        pendingTokenUploads.remove(resource);
      }
      throw e;
    } finally {
      // The parser's items are deleted whatever the outcome. The staged copy is a separate file.
      for (DiskFileItem item : items) {
        item.delete();
      }
    }
  }

  private long write(DiskFileItem file, UploadResource resource) throws IOException {
    // The folder is created on demand, so a configured root need not exist yet.
    Files.createDirectories(uploadLocation.toPath());
    try (InputStream input = file.getInputStream()) {
      // A file already staged under the same id is overwritten.
      return Files.copy(input, Path.of(resource.getStoreLocation()), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void validate(long size, UploadLimit limit, UploadResource resource, DiskFileItem file) throws IOException {
    // A file of exactly the limit passes, and one byte more is refused.
    if (limit != null && size > limit.bytes()) {
      throw new FileUploadSizeException("The file is larger than its limit", limit.bytes(), size);
    }
    // A ".svg" name or a mime type containing "svg" triggers the scan, whatever the actual
    // content.
    boolean svg = resource.getFileName().toLowerCase().endsWith(".svg")
        || (resource.getMimeType() != null && resource.getMimeType().contains("svg"));
    // The whole item is read into memory and decoded as UTF-8 for the scan.
    if (svg && SCRIPTED_SVG.matcher(new String(file.get(), StandardCharsets.UTF_8)).find()) {
      throw new FileUploadException("Infected file detected. Uploading is forbidden");
    }
  }

  @SuppressWarnings("unchecked")
  private static void rememberInSession(HttpServletRequest request, String uploadId) {
    HttpSession session = request.getSession(true);
    Set<String> uploadIds = (Set<String>) session.getAttribute(SESSION_STACK);
    if (uploadIds == null) {
      // The set is concurrent because requests of one session may add ids at the same time.
      uploadIds = ConcurrentHashMap.newKeySet();
      session.setAttribute(SESSION_STACK, uploadIds);
    }
    uploadIds.add(uploadId);
  }

  private static void deleteFile(UploadResource resource) {
    if (resource.getStoreLocation() != null) {
      new File(resource.getStoreLocation()).delete();
    }
  }

  private static String value(InitParams params, String name, String defaultValue) {
    ValueParam param = params == null ? null : params.getValueParam(name);
    // A null InitParams, a missing param or a null value gives the default.
    return param == null || param.getValue() == null ? defaultValue : param.getValue();
  }
}
