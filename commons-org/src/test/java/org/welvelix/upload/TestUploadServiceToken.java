/*
 * Checks the token path of UploadService from end to end: a token is issued for a user, an upload
 * id and a maximum size, then redeemed with a mocked multipart request whose body is really
 * parsed. The tests cover single use, expiry, size enforcement on both the declared Content-Length
 * and the file bytes, owner-checked lookup and removal, and the cleanup left behind by refused
 * uploads. Several tests run extra threads and line them up with latches or barriers, so that
 * registrations, limits and cleanup race one another. Each such thread sets the current container
 * before it touches the service. Most requests come from multipart, which backs the session with a
 * plain map so that session writes can be inspected.
 */
package org.welvelix.upload;

import static org.junit.Assert.assertNotEquals;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.core.FileUploadSizeException;
import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PortalContainerInfo;
import org.welvelix.container.xml.ValueParam;
import org.mockito.ArgumentMatchers;

/**
 * Unit tests for the single-use upload tokens and the enforcement of the
 * declared size ({@link UploadService#createUploadToken} and
 * {@link UploadService#createUploadResourceWithToken}), for the owner checks
 * on the public accessors, and for the per-id registration and limit
 * operations.
 *
 * The service is taken from the container configured with
 * {@code conf/services/upload-service.xml}, and the multipart parsing of the
 * uploaded file is real. The servlet API is mocked with Mockito.
 */
@ConfiguredBy({ @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/services/upload-service.xml") })
public class TestUploadServiceToken extends AbstractKernelTest {

  // Shared container instance used by the tests that do not build their own service; registrations
  // persist across tests, which is why those tests remove their ids at the end.
  private UploadService uploadService;

  @Override
  protected void beforeRunBare() {
    super.beforeRunBare();
    // The lookup follows the superclass setup, so getContainer() is only called once the base
    // class has prepared it.
    uploadService = getContainer().getComponentInstanceOfType(UploadService.class);
  }

  // A token redeemed once yields a resource owned by the token's user, stored with the exact part
  // bytes, recorded in the session and registered under the id.
  public void testTokenUploadRegistersResourceOwnedByTokenUser() throws Exception {
    String uploadId = newUploadId();
    // The token allows 100 bytes, so the 11-byte body below passes the size check.
    String token = uploadService.createUploadToken("john", uploadId, 100L);
    MultipartRequest request = multipart("hello.txt", "text/plain", "hello world");

    UploadResource upResource = uploadService.createUploadResourceWithToken(token, uploadId, request.request);

    assertNotNull(upResource);
    assertEquals("john", upResource.getOwner());
    assertEquals(1, upResource.getStatus()); // STATUS_UPLOADED
    assertEquals("hello.txt", upResource.getFileName());
    // "hello world" is 11 bytes in UTF-8, so the stored file holds only the part content and none
    // of the boundary or header lines.
    assertEquals(11L, new File(upResource.getStoreLocation()).length());

    // registered under the id and retrievable by its owner, like a regular upload
    assertSame(upResource, uploadService.getUploadResource(uploadId, "john"));
    // the id is kept in the session stack of the uploading request
    @SuppressWarnings("unchecked")
    Set<String> sessionIds = (Set<String>) request.sessionAttributes.get("uploadResourcesStack");
    // The session mock writes into request.sessionAttributes, so this reads the set that the
    // service stored under that attribute name.
    assertTrue(sessionIds.contains(uploadId));
    // the limit created for the upload is released once the upload is done
    assertFalse("the per-upload limit is released after the upload", uploadService.getUploadLimits().containsKey(uploadId));

    // Cleanup, because the shared service would otherwise keep the registration for later tests.
    uploadService.removeUploadResource(uploadId);
  }

  // Replaying a consumed token must be refused even though the id and user it named are still
  // valid.
  public void testTokenIsSingleUse() throws Exception {
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 100L);
    uploadService.createUploadResourceWithToken(token, uploadId, multipart("a.txt", "text/plain", "a").request);
    // The resource is removed before the replay, so a refusal cannot come from the id being taken
    // and must come from the token itself.
    uploadService.removeUploadResource(uploadId);

    // The token is consumed: replaying it must fail, even though it maps id/user
    assertRefusedToken(token, uploadId);
    assertNull(uploadService.getUploadResource(uploadId));
  }

  // Only the exact issued value is accepted; an unknown string and a blank one both give
  // IllegalAccessException.
  public void testUnknownTokenIsRefused() throws Exception {
    String uploadId = newUploadId();
    // A live token exists for this id, so the refusals below depend only on the token value
    // presented.
    uploadService.createUploadToken("john", uploadId, 100L);

    assertRefusedToken("not-a-token", uploadId);
    assertRefusedToken(" ", uploadId);
    assertNull(uploadService.getUploadResource(uploadId));
  }

  // Presenting a token with the wrong id both fails and consumes it, so the rightful id cannot use
  // it afterwards either.
  public void testTokenForAnotherUploadIdIsRefusedAndConsumed() throws Exception {
    String uploadId = newUploadId();
    String otherId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 100L);

    // A token presented for another upload ID must not upload anything...
    assertRefusedToken(token, otherId);
    assertNull(uploadService.getUploadResource(otherId));
    // ...and it is consumed
    assertRefusedToken(token, uploadId);

    // a new token presented without an upload id is refused too
    String validToken = uploadService.createUploadToken("john", uploadId, 100L);
    // A fresh, unused token is still refused when the id argument is null.
    assertRefusedToken(validToken, null);
  }

  // A dedicated service with a validity of 0 seconds; the token is already expired when it is
  // redeemed, so the refusal is the same IllegalAccessException used for unknown tokens.
  public void testExpiredTokenIsRefused() throws Exception {
    // zero-second validity: every token is expired as soon as it is presented
    UploadService expiringService = new UploadService(containerInfo(), validityParams(0L));
    String uploadId = newUploadId();
    String token = expiringService.createUploadToken("john", uploadId, 100L);

    try {
      expiringService.createUploadResourceWithToken(token, uploadId,
                                                    multipart("a.txt", "text/plain", "a").request);
      fail("An expired token must be refused");
    } catch (IllegalAccessException ex) {
      assertEquals("upload.token.invalid", ex.getMessage());
    }
    assertNull(expiringService.getUploadResource(uploadId));
  }

  // With 60 seconds of validity, an immediate redemption falls inside the window and succeeds.
  public void testTokenWithinConfiguredValidityIsAccepted() throws Exception {
    UploadService configuredService = new UploadService(containerInfo(), validityParams(60L));
    String uploadId = newUploadId();
    String token = configuredService.createUploadToken("john", uploadId, 100L);

    UploadResource upResource = configuredService.createUploadResourceWithToken(token,
                                                                                uploadId,
                                                                                multipart("a.txt", "text/plain", "a").request);

    assertEquals("john", upResource.getOwner());
    configuredService.removeUploadResource(uploadId);
  }

  public void testContentLengthOverDeclaredSizeIsRefused() throws Exception {
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 10L); // MAX = 10 bytes
    MultipartRequest request = multipart("a.txt", "text/plain", "a");
    // the real body is tiny; only the declaration matters for this check
    long declared = 10L + 1024 * 16 + 1; // one byte over the server-side bound
    // Both getters are stubbed so the test holds whichever one the service reads; 10 + 16 384 + 1
    // = 16 395, one byte over the bound of 16 394, and the int cast is exact at this size.
    when(request.request.getContentLengthLong()).thenReturn(declared);
    when(request.request.getContentLength()).thenReturn((int) declared);

    try {
      uploadService.createUploadResourceWithToken(token, uploadId, request.request);
      fail("A request over the declared size must be refused");
    } catch (FileUploadSizeException ex) {
      // The actual size equals the declared value and not the 1-byte body, which shows the refusal
      // came from the header check before parsing.
      assertEquals(declared, ex.getActualSize());
    }
    // nothing is registered for the upload id
    assertNull(uploadService.getUploadResource(uploadId));
  }

  // The header check is inclusive: a Content-Length of exactly 10 + 16 384 = 16 394 must not be
  // refused by it.
  public void testContentLengthAtBoundIsNotRefusedBySizeCheck() throws Exception {
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 10L); // MAX = 10 bytes
    MultipartRequest request = multipart("a.txt", "text/plain", "a");
    // exactly the server-side bound: the Content-Length check must let it through
    long declared = 10L + 1024 * 16;
    when(request.request.getContentLengthLong()).thenReturn(declared);
    when(request.request.getContentLength()).thenReturn((int) declared);

    try {
      uploadService.createUploadResourceWithToken(token, uploadId, request.request);
      // the parsing may still fail for other reasons; only the size check
      // itself is under test
    } catch (FileUploadSizeException ex) {
      // A size exception is tolerated only if its actual size differs from the declared length,
      // meaning some other check raised it and not the Content-Length check.
      assertNotEquals("the Content-Length check must accept a request at its bound", declared, ex.getActualSize());
    } catch (FileUploadException ignored) {
      // not a size check
    } finally {
      // Runs whether the upload succeeded or failed, so no registration leaks into later tests.
      uploadService.removeUploadResource(uploadId);
    }
  }

  // The byte check counts the file content itself: 11 bytes against a token maximum of 10.
  public void testFileOverDeclaredSizeIsRefusedAndRemoved() throws Exception {
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 10L); // MAX = 10 bytes
    MultipartRequest request = multipart("a.txt", "text/plain", "x".repeat(11));

    try {
      uploadService.createUploadResourceWithToken(token, uploadId, request.request);
      fail("A file over the declared size must be refused");
    } catch (FileUploadSizeException ex) {
      assertEquals(11L, ex.getActualSize());
      // The permitted size reported is the token's 10 bytes and not the larger header bound, which
      // shows the refusal came from counting file bytes.
      assertEquals(10L, ex.getPermitted());
    }
    // nothing is registered for the upload id
    assertNull(uploadService.getUploadResource(uploadId));
  }

  // The file bound is inclusive: 10 bytes against a maximum of 10 is stored whole.
  public void testFileAtDeclaredSizeIsAccepted() throws Exception {
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 10L); // MAX = 10 bytes
    MultipartRequest request = multipart("a.txt", "text/plain", "x".repeat(10));

    UploadResource upResource = uploadService.createUploadResourceWithToken(token, uploadId, request.request);

    assertEquals(10L, new File(upResource.getStoreLocation()).length());
    uploadService.removeUploadResource(uploadId);
  }

  // A request with no known length is refused by the size check, which reports an actual size of
  // -1.
  public void testMissingContentLengthIsRefused() throws Exception {
    // fileSize comes from the Content-Length header: illegal without one
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 10L);
    MultipartRequest request = multipart("a.txt", "text/plain", "a");
    // -1 is the servlet API value for an unknown content length.
    when(request.request.getContentLengthLong()).thenReturn(-1L);
    when(request.request.getContentLength()).thenReturn(-1);

    try {
      uploadService.createUploadResourceWithToken(token, uploadId, request.request);
      fail("A request without Content-Length must be refused");
    } catch (FileUploadSizeException ex) {
      assertEquals(-1L, ex.getActualSize());
    }
    assertNull(uploadService.getUploadResource(uploadId));
  }

  // A token upload never replaces an id that is already registered; it fails with
  // ObjectAlreadyExistsException and leaves the existing resource in place.
  public void testTokenUploadOnRegisteredIdIsRefused() throws Exception {
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 100L);

    // an upload already registered under the id
    UploadResource existing = new UploadResource(uploadId, "existing.txt");
    existing.setOwner("mary");
    // Registered directly and owned by another user, after the token was issued, so the conflict
    // appears only when the token is redeemed.
    uploadService.createUploadResource(existing);

    try {
      uploadService.createUploadResourceWithToken(token, uploadId,
                                                  multipart("a.txt", "text/plain", "a").request);
      fail("A registered id must not be replaced");
    } catch (ObjectAlreadyExistsException ex) {
      assertEquals("upload.id.alreadyInUse", ex.getMessage());
    }
    // the existing resource is kept, untouched
    assertSame(existing, uploadService.getUploadResource(uploadId));
    uploadService.removeUploadResource(uploadId);
  }

  // Content validators still run for token uploads: the onload attribute makes the SVG scripted.
  public void testValidatorsRunOnTokenUpload() throws Exception {
    // the token authorizes the transport, not the content: an infected SVG is
    // still refused, and no resource is registered
    String uploadId = newUploadId();
    String token = uploadService.createUploadToken("john", uploadId, 1000L);
    // About 67 bytes, well under the 1000-byte maximum, so only the content check can refuse it.
    String infectedSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\" onload=\"alert(1)\"></svg>";

    try {
      uploadService.createUploadResourceWithToken(token, uploadId,
                                                  multipart("x.svg", "image/svg+xml", infectedSvg).request);
      fail("A scripted SVG must be refused");
    } catch (FileUploadException ex) {
      assertEquals("Infected file detected. Uploading is forbidden", ex.getMessage());
    }
    assertNull(uploadService.getUploadResource(uploadId));
  }

  // Each invalid argument gives IllegalArgumentException: a null or blank user, a null or empty
  // id, an id holding "../", a size of 0, or an id that is already registered.
  public void testCreateUploadTokenValidatesItsArguments() {
    assertIllegalArgument(() -> uploadService.createUploadToken(null, newUploadId(), 1L));
    assertIllegalArgument(() -> uploadService.createUploadToken(" ", newUploadId(), 1L));
    assertIllegalArgument(() -> uploadService.createUploadToken("john", null, 1L));
    assertIllegalArgument(() -> uploadService.createUploadToken("john", "", 1L));
    // no path traversal in upload IDs
    assertIllegalArgument(() -> uploadService.createUploadToken("john", "../etc", 1L));
    assertIllegalArgument(() -> uploadService.createUploadToken("john", newUploadId(), 0L));

    // an id already registered cannot be given to anybody
    String uploadId = newUploadId();
    // Registered without owner or file, only so that the id counts as taken.
    uploadService.createUploadResource(new UploadResource(uploadId));
    assertIllegalArgument(() -> uploadService.createUploadToken("john", uploadId, 1L));
    uploadService.removeUploadResource(uploadId);

    // valid arguments give a token
    assertNotNull(uploadService.createUploadToken("john", newUploadId(), 1L));
  }

  // Regular browser uploads reject ids that would climb out of the staging folder, and they
  // register nothing.
  public void testBrowserUploadIdCannotLeaveTheStagingFolder() throws Exception {
    String uploadId = "../" + newUploadId();
    try {
      uploadService.createUploadResource(uploadId, multipart("a.txt", "text/plain", "a").request);
      fail("An upload id must not lead out of the staging folder");
    } catch (IllegalArgumentException expected) {
      assertNull(uploadService.getUploadResource(uploadId));
    }
  }

  // Two tokens for the same user and id differ, and neither embeds the id or the user name.
  public void testTokensAreRandomAndOpaque() {
    String uploadId = newUploadId();
    String token1 = uploadService.createUploadToken("john", uploadId, 1L);
    String token2 = uploadService.createUploadToken("john", uploadId, 1L);

    assertNotEquals(token1, token2);
    assertFalse(token1.contains(uploadId));
    assertFalse(token1.contains("john"));
    // Lower bound on the token length as the test requires it.
    assertTrue(token1.length() >= 43);
  }

  // Owner-checked get and remove act only for the owner; any other user, a null user or a null id
  // gets null or false, and a refused removal leaves the file on disk.
  public void testOwnerCheckedAccessors() throws Exception {
    String uploadId = newUploadId();
    MultipartRequest request = multipart("a.txt", "text/plain", "a");
    // The owner of a browser upload comes from getRemoteUser().
    when(request.request.getRemoteUser()).thenReturn("john");
    uploadService.createUploadResource(uploadId, request.request); // browser upload, owned by john
    UploadResource upResource = uploadService.getUploadResource(uploadId);
    assertEquals("john", upResource.getOwner());

    // the owner gets the resource...
    assertSame(upResource, uploadService.getUploadResource(uploadId, "john"));
    // ...but another identity, a missing user or a missing id gets nothing
    assertNull(uploadService.getUploadResource(uploadId, "mary"));
    assertNull(uploadService.getUploadResource(uploadId, null));
    assertNull(uploadService.getUploadResource(null, "john"));

    // the removal refuses another owner and keeps the file on disk
    assertFalse(uploadService.removeUploadResource(uploadId, "mary"));
    assertSame(upResource, uploadService.getUploadResource(uploadId));
    assertTrue(new File(upResource.getStoreLocation()).exists());
    // the owner can remove it, and the file is deleted from disk
    assertTrue(uploadService.removeUploadResource(uploadId, "john"));
    assertNull(uploadService.getUploadResource(uploadId));
    assertFalse(new File(upResource.getStoreLocation()).exists());
    // a second removal does nothing
    assertFalse(uploadService.removeUploadResource(uploadId, "john"));
  }

  // An entry with a null owner matches no user in the checked accessors, so only the unchecked
  // ones reach it.
  public void testResourceWithoutOwnerIsNotReturnedByOwnerCheckedAccessors() throws Exception {
    // an entry without owner is reachable only through the accessors that do
    // not check the owner
    String uploadId = newUploadId();
    // getRemoteUser() is not stubbed here, so the Mockito mock returns null and the upload gets no
    // owner.
    uploadService.createUploadResource(uploadId, multipart("a.txt", "text/plain", "a").request);
    assertNull(uploadService.getUploadResource(uploadId).getOwner());

    assertNull(uploadService.getUploadResource(uploadId, "john"));
    assertFalse(uploadService.removeUploadResource(uploadId, "john"));
    assertNotNull(uploadService.getUploadResource(uploadId));
    // The unchecked removal is the only way to clean up an entry without an owner.
    uploadService.removeUploadResource(uploadId);
  }

  // Checks that concurrent addUploadLimit and createUploadResource calls on distinct ids each
  // leave their entry behind.
  public void testConcurrentRegistrationsOfDistinctIdsAllSurvive() throws Exception {
    // no registration and no limit of a distinct id is lost to a concurrent one
    UploadService service = new UploadService(containerInfo(), null);
    // 8 threads × 2000 ids = 16 000 distinct ids, all generated before the start so that the
    // workers do nothing but register.
    final int threads = 8;
    final int idsPerThread = 2000;
    List<List<String>> ids = new ArrayList<>();
    for (int t = 0; t < threads; t++) {
      List<String> threadIds = new ArrayList<>();
      for (int i = 0; i < idsPerThread; i++) {
        threadIds.add(newUploadId());
      }
      ids.add(threadIds);
    }

    // A single countdown releases every worker at once, which maximises overlap on the shared
    // maps.
    CountDownLatch start = new CountDownLatch(1);
    ExecutorService executor = Executors.newFixedThreadPool(threads);
    try {
      List<Future<?>> futures = new ArrayList<>();
      for (List<String> threadIds : ids) {
        futures.add(executor.submit(() -> {
          ExoContainerContext.setCurrentContainer(getContainer());
          start.await();
          for (String id : threadIds) {
            service.addUploadLimit(id, 5, UploadService.UploadUnit.KB);
            service.createUploadResource(new UploadResource(id));
          }
          return null;
        }));
      }
      start.countDown();
      for (Future<?> future : futures) {
        // get() rethrows any worker exception wrapped in ExecutionException, which fails the test;
        // the 60-second bound stops a stuck worker from hanging it.
        future.get(60, TimeUnit.SECONDS);
      }
    } finally {
      // Interrupts any worker still running, for example after a timeout.
      executor.shutdownNow();
    }

    // Losses are counted rather than asserted one by one, so a failure reports how many entries
    // went missing.
    int lostResources = 0;
    int lostLimits = 0;
    for (List<String> threadIds : ids) {
      for (String id : threadIds) {
        if (service.getUploadResource(id) == null) {
          lostResources++;
        }
        if (service.getUploadLimits().get(id) == null) {
          lostLimits++;
        }
      }
    }
    assertEquals("lost resource registrations", 0, lostResources);
    assertEquals("lost upload limits", 0, lostLimits);
  }

  // One round of parallel token uploads may not hit the race, so four fresh rounds are run.
  public void testParallelTokenUploadsNeverLoseTheirLimit() throws Exception {
    // Several token uploads run in parallel while other threads register many
    // limits: no token upload may be refused because its limit or its
    // registration got lost. Racy by nature, hence several rounds.
    for (int round = 0; round < 4; round++) {
      runParallelTokenUploads();
    }
  }

  // Builds a service whose default limit would refuse the content, then checks that every token
  // upload is still judged against its own larger limit while other threads keep adding limits.
  private void runParallelTokenUploads() throws Exception {
    InitParams params = new InitParams(); // a default limit for every upload id ...
    ValueParam defaultLimit = new ValueParam(); // ... and small enough to be exceeded
    defaultLimit.setName("upload.limit.size");
    defaultLimit.setValue("1"); // MB
    params.addParameter(defaultLimit);
    UploadService service = new UploadService(containerInfo(), params);

    // 1024 × 1100 = 1 126 400 bytes, more than the 1 MB default yet less than the 2 MB token
    // maximum below.
    String content = "x".repeat(1024 * 1100); // above the 1 MB default limit
    int uploaders = 8;
    int uploadsPerThread = 15;
    AtomicInteger failures = new AtomicInteger();
    CountDownLatch start = new CountDownLatch(1);
    // Counted down by each uploader, so the contention threads can tell when all uploads are over.
    CountDownLatch uploadsDone = new CountDownLatch(uploaders);

    // 8 uploaders plus 4 contention threads, so every task gets its own thread and all of them run
    // at once.
    ExecutorService executor = Executors.newFixedThreadPool(uploaders + 4);
    // Synchronized because several uploaders append to it at the same time.
    List<String> uploadedIds = Collections.synchronizedList(new ArrayList<>());
    try {
      List<Future<?>> futures = new ArrayList<>();
      for (int t = 0; t < uploaders; t++) {
        futures.add(executor.submit(() -> {
          try {
            ExoContainerContext.setCurrentContainer(getContainer());
            start.await();
            for (int i = 0; i < uploadsPerThread; i++) {
              String uploadId = newUploadId();
              // 2 × 1024 × 1024 = 2 097 152 bytes admits the 1 126 400-byte content, so a
              // FileUploadException can only mean the upload was judged by the 1 MB default
              // instead of its token limit.
              String token = service.createUploadToken("john", uploadId, 2L * 1024 * 1024);
              try {
                service.createUploadResourceWithToken(token,
                                                      uploadId,
                                                      multipart("big.txt", "text/plain", content).request);
                uploadedIds.add(uploadId);
              } catch (FileUploadException ex) {
                // the limit must have been found by the enforcement check
                failures.incrementAndGet();
              }
            }
          } finally {
            // In finally, so a failing uploader still counts down and the contention loops still
            // end.
            uploadsDone.countDown();
          }
          return null;
        }));
      }
      // Contention on the limit map while the uploads run, bounded so that
      // these threads stop even if the uploaders never finish.
      for (int t = 0; t < 4; t++) {
        futures.add(executor.submit(() -> {
          ExoContainerContext.setCurrentContainer(getContainer());
          start.await();
          // Stops once every uploader is done, or after 200 000 additions per thread at most.
          for (int added = 0; uploadsDone.getCount() > 0 && added < 200_000; added++) {
            service.addUploadLimit(newUploadId(), 1, UploadService.UploadUnit.KB);
          }
          return null;
        }));
      }
      start.countDown();
      for (Future<?> future : futures) {
        future.get(120, TimeUnit.SECONDS);
      }
    } finally {
      executor.shutdownNow();
      // Runs after shutdownNow so that only the finished uploads are removed.
      for (String uploadId : uploadedIds) {
        service.removeUploadResource(uploadId);
      }
    }

    assertEquals("token uploads refused for a lost limit or registration", 0, failures.get());
    // 8 uploaders × 15 uploads = 120 resources must have been stored.
    assertEquals(uploaders * uploadsPerThread, uploadedIds.size());
  }

  // Two users redeem tokens for one id at the same time: exactly one upload registers and the
  // other gets a conflict.
  public void testConcurrentTokenUploadsOfOneIdRegisterOnce() throws Exception {
    // Two users get a token for the same id and send their uploads at the
    // same instant: exactly one registers it, the other gets a conflict, and
    // the winner's resource is kept whole. Racy by nature: many rounds, each
    // on a fresh id.
    UploadService service = new UploadService(containerInfo(), null);
    ExecutorService executor = Executors.newFixedThreadPool(2);
    try {
      for (int trial = 0; trial < 300; trial++) {
        String id = newUploadId();
        // Both tasks meet at the barrier before uploading, so their requests start together; its
        // 10-second timeout keeps a lone task from waiting forever.
        CyclicBarrier barrier = new CyclicBarrier(2);
        List<Future<String>> futures = new ArrayList<>();
        for (String user : new String[] { "john", "mary" }) {
          // Both tokens are issued before either upload runs, while the id is still free, so
          // issuing never refuses the second one.
          String token = service.createUploadToken(user, id, 100);
          // the request is mocked outside of the submitted task
          final MultipartRequest request = multipart("a.txt", "text/plain", user);
          futures.add(executor.submit(() -> {
            ExoContainerContext.setCurrentContainer(getContainer());
            barrier.await(10, TimeUnit.SECONDS);
            try {
              service.createUploadResourceWithToken(token, id, request.request);
              return user;
            } catch (ObjectAlreadyExistsException ex) {
              return "conflict";
            }
          }));
        }
        String first = futures.get(0).get(30, TimeUnit.SECONDS);
        String second = futures.get(1).get(30, TimeUnit.SECONDS);
        // Whichever future did not report a conflict names the user that won.
        String winner = "conflict".equals(first) ? second : first;
        // exactly one registration won, and only the winner's result is kept
        assertNotEquals("trial " + trial + ": exactly one success and one conflict, got " + first + " and " + second,
                        "conflict".equals(first), "conflict".equals(second));
        UploadResource kept = service.getUploadResource(id);
        assertNotNull("trial " + trial + ": the winner's resource is kept", kept);
        // The kept resource must belong to the winning user, so the loser's upload did not
        // overwrite it.
        assertEquals(winner, kept.getOwner());
        // the winner's file is intact
        assertTrue(new File(kept.getStoreLocation()).exists());
        // Each trial removes its id before the next one starts.
        service.removeUploadResource(id);
      }
    } finally {
      executor.shutdownNow();
    }
  }

  // With no init params or an empty set, uploads are staged under the JVM temporary directory.
  public void testUploadLocationDefaultsToTmpDirWithoutParam() throws Exception {
    assertStagedUnder(new UploadService(containerInfo(), null), System.getProperty("java.io.tmpdir"));
    assertStagedUnder(new UploadService(containerInfo(), new InitParams()), System.getProperty("java.io.tmpdir"));
  }

  public void testBlankUploadLocationDefaultsToTmpDir() throws Exception {
    // An empty or whitespace-only location is treated the same as a missing one.
    assertStagedUnder(new UploadService(containerInfo(), locationParams("")), System.getProperty("java.io.tmpdir"));
    assertStagedUnder(new UploadService(containerInfo(), locationParams("  ")), System.getProperty("java.io.tmpdir"));
  }

  public void testConfiguredUploadLocationIsTheStagingRoot() throws Exception {
    // A fresh temporary directory, so the subfolder below does not exist before the service is
    // built.
    File root = Files.createTempDirectory("exo-upload-location").toFile();
    File configuredRoot = new File(root, "not-yet-created"); // created on demand
    // The spaces around the path show that the configured value is trimmed before use.
    UploadService service = new UploadService(containerInfo(),
                                              locationParams(" " + configuredRoot.getPath() + " "));

    assertStagedUnder(service, configuredRoot.getPath());
    // The staging folder is created under the configured root by the time staging is checked; its
    // first segment equals the container name stubbed by containerInfo().
    assertTrue(new File(configuredRoot, "portal/eXoUpload").isDirectory());
  }

  // Uploads one file by the browser path and one by the token path, and checks that both land
  // directly in the expected staging folder and are removed afterwards.
  private void assertStagedUnder(UploadService service, String root) throws Exception {
    // Absolute paths on both sides, so that relative roots and separators compare equal.
    final String expectedFolder = new File(root + "/portal/eXoUpload").getAbsolutePath();

    // browser upload
    String browserId = newUploadId();
    final MultipartRequest request = multipart("a.txt", "text/plain", "browser");
    when(request.request.getRemoteUser()).thenReturn("john");
    service.createUploadResource(browserId, request.request);
    UploadResource browserResource = service.getUploadResource(browserId);
    // The parent of the stored file must be the staging folder itself and not a subfolder.
    assertEquals(expectedFolder, new File(browserResource.getStoreLocation()).getParentFile().getAbsolutePath());
    assertTrue(new File(browserResource.getStoreLocation()).isFile());
    service.removeUploadResource(browserId);

    // token upload
    String tokenId = newUploadId();
    String token = service.createUploadToken("john", tokenId, 100L);
    UploadResource tokenResource = service.createUploadResourceWithToken(token, tokenId,
                                                                         multipart("b.txt", "text/plain", "token").request);
    assertEquals(expectedFolder, new File(tokenResource.getStoreLocation()).getParentFile().getAbsolutePath());
    assertTrue(new File(tokenResource.getStoreLocation()).isFile());
    service.removeUploadResource(tokenId);
  }

  // Init params holding only the upload location, with the value passed as is.
  private InitParams locationParams(String location) {
    InitParams params = new InitParams();
    ValueParam param = new ValueParam();
    param.setName("upload.location");
    param.setValue(location);
    params.addParameter(param);
    return params;
  }

  // While a token upload is held between parsing and the writing of its file, the owner sees only
  // a placeholder with status 0, no store location and the owner set, and owner removal does
  // nothing.
  public void testTokenUploadIsNotHandedOutBeforeItIsWrittenAndValidated() throws Exception {
    // Until a token upload is written and validated, the owner-checked
    // accessors must not hand it out:
    // - the owner-checked lookup only returns a placeholder without file,
    // - its file must not exist yet,
    // - removing it must silently do nothing.
    // The plugin below holds the upload before its file is written, so that
    // the assertions are not racing against the write.
    UploadService service = new UploadService(containerInfo(), null);
    CountDownLatch inWindow = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // The plugin is given both latches; the test waits on the first and counts down the second, so
    // the upload stays held between the two for as long as needed.
    service.register(new BlockingMimeTypePlugin(inWindow, release));

    String uploadId = newUploadId();
    String token = service.createUploadToken("john", uploadId, 100L);
    final MultipartRequest request = multipart("a.txt", "text/plain", "hello");

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Future<UploadResource> upload = executor.submit(() -> {
        ExoContainerContext.setCurrentContainer(getContainer());
        return service.createUploadResourceWithToken(token, uploadId, request.request);
      });

      // The await is bounded, so the test fails instead of hanging if the upload never reaches the
      // plugin.
      assertTrue("the upload reaches the window", inWindow.await(30, TimeUnit.SECONDS));

      // the unchecked lookup returns the registered resource, the owner-checked
      // one only a placeholder
      UploadResource registered = service.getUploadResource(uploadId);
      assertEquals("the parser has marked it uploaded", 1, registered.getStatus());
      assertFalse("its file is not written yet", new File(registered.getStoreLocation()).exists());

      UploadResource seen = service.getUploadResource(uploadId, "john");
      assertNotNull(seen);
      assertEquals(0, seen.getStatus());
      assertNull(seen.getStoreLocation());
      assertEquals("john", seen.getOwner());
      // The placeholder cannot be removed: owner removal returns false and the real registration
      // stays in place.
      assertFalse(service.removeUploadResource(uploadId, "john"));
      assertSame(registered, service.getUploadResource(uploadId));

      release.countDown();
      UploadResource uploaded = upload.get(30, TimeUnit.SECONDS);
      // Once released and finished, the owner gets the same object the upload returned.
      assertSame(uploaded, service.getUploadResource(uploadId, "john"));
      assertEquals(1, uploaded.getStatus());
      // "hello" is 5 bytes, all of them written.
      assertEquals(5L, new File(uploaded.getStoreLocation()).length());
      assertTrue(service.removeUploadResource(uploadId, "john"));
    } finally {
      // Releases the upload thread even if an assertion failed while it was held.
      release.countDown();
      executor.shutdownNow();
    }
  }

  // A token upload refused for its size must already be unregistered and deleted by the time its
  // cleanup waits on the limit map.
  public void testRefusedTokenUploadIsNeverHandedOutDuringCleanup() throws Exception {
    // A refused token upload must not be handed out while its cleanup is
    // still running.
    UploadService service = new UploadService(containerInfo(), null);
    CountDownLatch inWindow = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    service.register(new BlockingMimeTypePlugin(inWindow, release));

    String uploadId = newUploadId();
    // 4 bytes allowed, so the 5-byte "hello" is refused once the plugin lets it go.
    String token = service.createUploadToken("john", uploadId, 4L); // "hello" exceeds this limit
    final MultipartRequest request = multipart("a.txt", "text/plain", "hello");

    // A one-element array, because the lambda can only write into an effectively final variable.
    Throwable[] outcome = new Throwable[1];
    Thread uploader = new Thread(() -> {
      ExoContainerContext.setCurrentContainer(getContainer());
      try {
        service.createUploadResourceWithToken(token, uploadId, request.request);
      } catch (Throwable ex) {
        outcome[0] = ex;
      }
    });
    uploader.start();
    try {
      assertTrue(inWindow.await(30, TimeUnit.SECONDS));
      UploadResource registered = service.getUploadResource(uploadId);
      // While the upload is held, the owner-checked lookup returns something other than the
      // registered object, namely the placeholder.
      assertNotSame(registered, service.getUploadResource(uploadId, "john"));

      // Stall the cleanup phase by holding the monitor of the limit map until
      // the upload thread is observed blocked on it.
      Map<String, UploadService.UploadLimit> limits = service.getUploadLimits();
      // The test owns the map's monitor while the upload is released, so it expects the upload
      // thread to block on that same monitor during its cleanup.
      synchronized (limits) {
        release.countDown();
        long deadline = System.currentTimeMillis() + 30_000;
        // Spins until the thread shows BLOCKED or 30 seconds pass; the assertion below then
        // reports which of the two happened.
        while (uploader.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < deadline) {
          Thread.onSpinWait();
        }
        assertEquals("the upload thread waits for the limit map in its cleanup",
                     Thread.State.BLOCKED,
                     uploader.getState());

        UploadResource seen = service.getUploadResource(uploadId, "john");
        assertNotSame("the refused upload is never handed out", registered, seen);
        assertNull("the refused upload is already unregistered", seen);
        // The unregistering and the file deletion took place before the cleanup reached the limit
        // map.
        assertFalse("its file is already deleted", new File(registered.getStoreLocation()).exists());
      }

      uploader.join(30_000);
      assertTrue(outcome[0] instanceof FileUploadSizeException);
      assertNull(service.getUploadResource(uploadId, "john"));
      assertNull(service.getUploadResource(uploadId));
    } finally {
      release.countDown();
      // Joined again in finally, so the thread does not outlive the test when an assertion fails
      // early.
      uploader.join(30_000);
    }
  }

  // A browser upload held at the same point is returned to its owner as the registered object
  // itself, with no placeholder.
  public void testBrowserUploadInTheWindowIsHandedOutAsBefore() throws Exception {
    // The gate only applies to token uploads.
    UploadService service = new UploadService(containerInfo(), null);
    CountDownLatch inWindow = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    service.register(new BlockingMimeTypePlugin(inWindow, release));

    String uploadId = newUploadId();
    final MultipartRequest request = multipart("a.txt", "text/plain", "hello");
    when(request.request.getRemoteUser()).thenReturn("john");

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Future<?> upload = executor.submit(() -> {
        ExoContainerContext.setCurrentContainer(getContainer());
        service.createUploadResource(uploadId, request.request);
        return null;
      });
      assertTrue(inWindow.await(30, TimeUnit.SECONDS));

      // an authenticated upload is handed out to its owner right away
      UploadResource seen = service.getUploadResource(uploadId, "john");
      // Same object as the unchecked lookup, so no placeholder was substituted.
      assertSame(service.getUploadResource(uploadId), seen);
      assertEquals(1, seen.getStatus());

      release.countDown();
      upload.get(30, TimeUnit.SECONDS);
      service.removeUploadResource(uploadId);
    } finally {
      release.countDown();
      executor.shutdownNow();
    }
  }

  // The same scripted SVG as in testValidatorsRunOnTokenUpload, shared by the replacement test
  // below.
  private static final String UNSAFE_SVG =
                                         "<svg xmlns=\"http://www.w3.org/2000/svg\" onload=\"alert(1)\"></svg>";

  // When the content check refuses a token upload whose id was taken by another registration in
  // the meantime, the cleanup must leave that registration and its file alone.
  public void testValidatorRefusalKeepsARegistrationThatReplacedIt() throws Exception {
    // If another registration took the id while the token upload was in
    // progress, the refusal of the file must not unregister it.
    UploadService service = new UploadService(containerInfo(), null);
    CountDownLatch inWindow = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    service.register(new BlockingMimeTypePlugin(inWindow, release));

    String uploadId = newUploadId();
    String token = service.createUploadToken("john", uploadId, 1000L);
    final MultipartRequest request = multipart("x.svg", "image/svg+xml", UNSAFE_SVG);
    final UploadResource replacement = replacement(uploadId);

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Future<UploadResource> upload = executor.submit(() -> {
        ExoContainerContext.setCurrentContainer(getContainer());
        return service.createUploadResourceWithToken(token, uploadId, request.request);
      });
      assertTrue(inWindow.await(30, TimeUnit.SECONDS));

      // Registered while the upload is held, so it overwrites the token upload's entry before the
      // validator refuses the file.
      service.createUploadResource(replacement);
      release.countDown();
      try {
        upload.get(30, TimeUnit.SECONDS);
        fail("A scripted SVG must be refused");
      } catch (ExecutionException ex) {
        // the refusal itself is the subject of testValidatorsRunOnTokenUpload
        assertTrue(ex.getCause() instanceof FileUploadException);
      }

      // the replacement is kept, and so is its file on disk
      assertSame(replacement, service.getUploadResource(uploadId));
      assertTrue(new File(replacement.getStoreLocation()).exists());
    } finally {
      release.countDown();
      executor.shutdownNow();
      service.removeUploadResource(uploadId);
      // Also deletes any file staged for the id under the default staging folder, which the
      // unchecked removal may not have reached.
      new File(System.getProperty("java.io.tmpdir") + "/portal/eXoUpload/" + uploadId).delete();
    }
  }

  // The replacement is registered the moment the request body is fully read, between parsing and
  // the service's refusal of the second file.
  public void testFileCountRefusalKeepsARegistrationThatReplacedIt() throws Exception {
    // A regular upload refused for carrying two files must not unregister a
    // resource that took the id meanwhile.
    UploadService service = new UploadService(containerInfo(), null);
    String uploadId = newUploadId();
    final UploadResource replacement = replacement(uploadId);

    final MultipartRequest request = multipart("a.txt", "text/plain", "a");
    String boundary = "----TwoFiles";
    // Two parts, both named "file", each with its own file name.
    final String body = "--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\na\r\n"
        + "--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.txt\"\r\n\r\nb\r\n"
        + "--" + boundary + "--\r\n";
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    when(request.request.getContentType()).thenReturn("multipart/form-data; boundary=" + boundary);
    when(request.request.getContentLength()).thenReturn(bytes.length);
    when(request.request.getContentLengthLong()).thenReturn((long) bytes.length);
    // The same header answers as in multipart, given again because this request carries its own
    // boundary and length.
    when(request.request.getHeader(ArgumentMatchers.anyString())).thenAnswer(invocation -> {
      String name = invocation.getArgument(0);
      if ("content-type".equalsIgnoreCase(name)) {
        return "multipart/form-data; boundary=" + boundary;
      }
      if ("content-length".equalsIgnoreCase(name)) {
        return String.valueOf(bytes.length);
      }
      return null;
    });
    when(request.request.getInputStream()).thenReturn(new ByteArrayServletInputStream(bytes) {
      @Override
      public int read(byte[] b, int off, int len) {
        int read = super.read(b, off, len);
        // isFinished() turns true once the last bytes are read; the identity check registers the
        // replacement only once, as the parser may keep reading after the end.
        if (isFinished()) { // the body is read: another registration takes the id
          if (service.getUploadResource(uploadId) != replacement) {
            service.createUploadResource(replacement);
          }
        }
        return read;
      }
    });

    try {
      service.createUploadResource(uploadId, request.request);
      fail("Two files must be refused");
    } catch (FileUploadException ex) {
      // The refusal message names the limit of one file per request.
      assertEquals("You can upload 1 file per request", ex.getMessage());
    } finally {
      // Asserted in finally, so it is checked even if the refusal took an unexpected form.
      assertSame(replacement, service.getUploadResource(uploadId));
      assertTrue(new File(replacement.getStoreLocation()).exists());
      service.removeUploadResource(uploadId);
    }
  }

  // A resource with a real temporary file and the uploaded status, registered later by the tests
  // to take an id.
  private UploadResource replacement(String uploadId) throws IOException {
    // backed by a real file, so that its survival can be checked on disk
    File stored = File.createTempFile("replacement", ".txt");
    // The file is deleted at JVM exit if a test does not remove it.
    stored.deleteOnExit();
    UploadResource replacement = new UploadResource(uploadId, "replacement.txt");
    replacement.setStoreLocation(stored.getPath());
    // The uploaded status makes the replacement look like a completed upload.
    replacement.setStatus(UploadResource.UPLOADED_STATUS);
    return replacement;
  }

  // helpers

  private void assertRefusedToken(String token, String uploadId) throws Exception {
    // Redeems the token with a one-byte upload on the shared service and expects
    // IllegalAccessException with the message upload.token.invalid.
    try {
      uploadService.createUploadResourceWithToken(token, uploadId, multipart("a.txt", "text/plain", "a").request);
      fail("The token must be refused");
    } catch (IllegalAccessException ex) {
      assertEquals("upload.token.invalid", ex.getMessage());
    }
  }

  // Passes only if the call throws IllegalArgumentException; any other exception propagates and
  // fails the test.
  private void assertIllegalArgument(Runnable call) {
    try {
      call.run();
      fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException ignored) {
      // expected
    }
  }

  // A random UUID on each call, so ids never collide between tests sharing the service.
  private String newUploadId() {
    return UUID.randomUUID().toString();
  }

  // A container info mock whose only stubbed value is the name "portal".
  private PortalContainerInfo containerInfo() {
    PortalContainerInfo containerInfo = mock(PortalContainerInfo.class);
    when(containerInfo.getContainerName()).thenReturn("portal");
    return containerInfo;
  }

  // Init params holding only the token validity, in seconds.
  private InitParams validityParams(long seconds) {
    InitParams params = new InitParams();
    ValueParam validity = new ValueParam();
    validity.setName("upload.token.validity.seconds");
    validity.setValue(String.valueOf(seconds));
    params.addParameter(validity);
    return params;
  }

  // The mocked request, the map behind its session, and the length of its body in bytes.
  private record MultipartRequest(HttpServletRequest request, Map<String, Object> sessionAttributes, long length) {
  }

  // Builds one multipart part with the given name, type and UTF-8 content, framed by a boundary
  // that is random for each request so it never appears inside the content.
  private MultipartRequest multipart(String fileName, String contentType, String content) throws IOException {
    String boundary = "----TestBoundary" + UUID.randomUUID().toString().replace("-", "");
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
        + "Content-Type: " + contentType + "\r\n"
        + "\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(content.getBytes(StandardCharsets.UTF_8));
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    byte[] bytes = body.toByteArray();

    // A POST whose content type, both content-length getters and header lookups all agree with the
    // built body.
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getMethod()).thenReturn("POST");
    when(request.getContentType()).thenReturn("multipart/form-data; boundary=" + boundary);
    when(request.getContentLength()).thenReturn(bytes.length);
    when(request.getContentLengthLong()).thenReturn((long) bytes.length);
    when(request.getCharacterEncoding()).thenReturn("UTF-8");
    // Header names are matched case-insensitively; any other header returns null.
    when(request.getHeader(ArgumentMatchers.anyString())).thenAnswer(invocation -> {
      String name = invocation.getArgument(0);
      if ("content-type".equalsIgnoreCase(name)) {
        return "multipart/form-data; boundary=" + boundary;
      }
      if ("content-length".equalsIgnoreCase(name)) {
        return String.valueOf(bytes.length);
      }
      return null;
    });
    // The stream is created once per request, so each request body can be read only once.
    when(request.getInputStream()).thenReturn(new ByteArrayServletInputStream(bytes));

    // The session reads and writes this map, so tests can inspect what the service stored.
    Map<String, Object> sessionAttributes = new HashMap<>();
    HttpSession session = mock(HttpSession.class);
    when(session.getAttribute(ArgumentMatchers.anyString())).thenAnswer(invocation ->
        sessionAttributes.get(invocation.getArgument(0)));
    doAnswer(invocation -> {
      sessionAttributes.put(invocation.getArgument(0), invocation.getArgument(1));
      return null;
    }).when(session).setAttribute(ArgumentMatchers.anyString(), ArgumentMatchers.any());
    // Both getSession variants return the same session mock.
    when(request.getSession(true)).thenReturn(session);
    when(request.getSession()).thenReturn(session);

    return new MultipartRequest(request, sessionAttributes, bytes.length);
  }

  // A ServletInputStream over a byte array, read synchronously.
  private static class ByteArrayServletInputStream extends ServletInputStream {
    private final ByteArrayInputStream input;

    ByteArrayServletInputStream(byte[] bytes) {
      this.input = new ByteArrayInputStream(bytes);
    }

    @Override
    public int read() {
      return input.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
      return input.read(b, off, len);
    }

    @Override
    public boolean isFinished() {
      // True once every byte has been consumed, and also for an empty array.
      return input.available() == 0;
    }

    @Override
    public boolean isReady() {
      // Always ready, since reads are served from memory and never block.
      return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
      // Asynchronous reading is not supported; any attempt throws UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }
  }
}
