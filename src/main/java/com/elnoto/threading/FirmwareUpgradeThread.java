/*
 * Upgrades one camera target per call. It skips targets stored as aborted and loads the job and
 * credentials, falling back to empty ones if none are found. It reads the camera's current version
 * and ends early when that version is missing or already equals the job's firmware version.
 * Otherwise it notifies each VMS class, starts the upgrade, and waits for the camera to answer.
 * While the version is unchanged it rechecks up to ten more times, then withdraws the VMS notice
 * in a finally. After a 10-second pause it checks whether the camera is online, records a
 * reverted, offline, success or unexpected-version event, and marks the target Completed.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.firmwareUpgrade.CameraDetailsFactory;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.BeanHolder;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FirmwareUpgradeThread extends ThreadRunner.WorkerThread<FirmwareUpgradeDto.CameraTarget> {
    private static Logger log = Logger.getLogger(FirmwareUpgradeThread.class);

    private CredentialService credentialService;
    /**
     * These are extra detail waits, made only while the version still equals the start version
     * after the first wait, so the most detail waits in one call is eleven.
     */
    private static final int REVERT_COUNT = 10;

    private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
    private VmsFactory vmsFactory;
    private CameraDetailsFactory detailsFactory;

    private FwDeviceDao fwDeviceDao;
    private FwUpgradeJobDao fwUpgradeJobDao;

    private CameraInfo cameraInfo;

    /**
     * The runner creates threads with new, so every collaborator is fetched from BeanHolder here
     * rather than injected.
     */
    public FirmwareUpgradeThread() {
        firmwareUpgradeEventTracker = BeanHolder.getBean(FirmwareUpgradeEventTracker.class);
        fwDeviceDao = BeanHolder.getBean(FwDeviceDao.class);
        fwUpgradeJobDao = BeanHolder.getBean(FwUpgradeJobDao.class);
        credentialService = BeanHolder.getBean(CredentialService.class);
        vmsFactory = BeanHolder.getBean(VmsFactory.class);
        detailsFactory = BeanHolder.getBean(CameraDetailsFactory.class);
        cameraInfo = BeanHolder.getBean(CameraInfo.class);
    }

    /** Old way to run the thread, always throws. */
    @Deprecated
    public FirmwareUpgradeThread(FirmwareUpgradeDto firmwareUpgradeDto, FirmwareUpgradeDto.CameraTarget thisDevice)
            throws InstantiationException {
        // Values are NOT Set
        throw new InstantiationException("This is the old way to run job, see ThreadRunner/FirmwareUpgradeJob for updated way");
    }

    /**
     * The returned target is what the runner's future receives in onSuccess. workObj is the target
     * set on the inherited worker-thread base.
     */
    @Override
    public FirmwareUpgradeDto.CameraTarget call() throws Exception {

        // The stored row is checked rather than the in-memory workObj. An aborted target is
        // returned as stored, with no events and no status change.
        FirmwareUpgradeDto.CameraTarget stored = fwDeviceDao.queryForSameId(workObj);
        if (stored != null && stored.isAborted()) {
            log.info("CameraTarget " + workObj.getIpAddress() + " was aborted, job: " + workObj.getJobId());
            return stored;
        }

        log.info("Starting work for CameraTarget: " + workObj.getIpAddress() + ", job: " + workObj.getJobId());

        FirmwareUpgradeDto job = fwUpgradeJobDao.queryForId(workObj.getJobId());

        Camera camera = new Camera(workObj.getIpAddress());
        camera.setManufacturer(workObj.getManufacturer());
        DeviceCredentialDto dto = new DeviceCredentialDto(camera);
        Credential credential = credentialService.getCredentials(dto);

        // With no stored credentials, a NO_CREDENTIALS warning is recorded and the empty
        // credentials are used, so the upgrade is still attempted.
        if (credential == null) {
            log.debug("Could not get credentials for camera");
            firmwareUpgradeEventTracker.addEvent(
                    camera, CFUMEvents.NO_CREDENTIALS, job.getIdAsString(), "warn"
            );
            credential = credentialService.getEmptyCredentials();
        }

        workObj.setUsername(credential.getUsername());
        // The password is turned from its character array into a String so it can be stored on the
        // target.
        workObj.setPassword(String.valueOf(credential.getProtectedPassword().getPassword()));

        CameraDetailService detailService = detailsFactory.getCameraDetailService(camera);
        // The detail service for the camera must also be a FirmwareUpgradeService; otherwise this
        // cast throws ClassCastException out of call.
        FirmwareUpgradeService firmwareUpgradeService = (FirmwareUpgradeService) detailService;

        log.debug("attempting addDetails");
        try {
            // Failures here are only logged. If no details were read, the camera's firmware
            // version stays unset and the start-version check below ends the target.
            detailService.addDetails(camera, credential);
        } catch (UnsupportedOperationException e) {
            log.warn("Unsupported camera: " + camera.getIpAddr().getHostAddress());
            firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NOT_SUPPORTED, job.getIdAsString(), "error");
        } catch (Exception e) { log.error("", e); }

        log.debug("Got details, starting work");

        workObj.setStartVersion(camera.getCameraFirmwareVersion());

        // InProgress is persisted before the early-exit checks, so even a target that stops right
        // away goes InProgress and then Completed.
        workObj.setStatus(FirmwareUpgradeDto.JobStatus.InProgress);
        fwDeviceDao.update(workObj);

        if (workObj.getStartVersion() == null) {
            log.error("No Start Version");
            firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NO_START_VERSION, job.getIdAsString(), "error");
            fwDeviceDao.updateStatusAsCompleted(workObj);
            return workObj;
        }

        // For example, if the job's firmware version and the start version read the same string,
        // MATCHES_EXPECTED is recorded and no upgrade is sent.
        if (job.getFirmware().getVersion() != null
                && job.getFirmware().getVersion().equals(workObj.getStartVersion())) {
            log.error("Camera already matches final version");
            firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.MATCHES_EXPECTED, job.getIdAsString(), "error");
            fwDeviceDao.updateStatusAsCompleted(workObj);
            return workObj;
        }

        log.debug("Toggle Recording required for Firmware Upgrade");
        // VMS classes are told before the upgrade, and the same notice is undone with postUpgrade
        // in the finally, however the upgrade and the waits after it end.
        for (VmsClass vms : vmsFactory.createDmsClassObjects()) {
            vms.preUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
        }

        try {
            //Start the work
            try {
                // If the upgrade cannot start, the target ends with START_FAILED. The return
                // inside this try still runs the finally, so postUpgrade is called.
                firmwareUpgradeService.upgradeFirmware(workObj, job.getFirmware().getFilePath());
            } catch (Exception e) {
                log.error(CFUMEvents.START_FAILED.getEventName(), e);
                firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.START_FAILED, job.getIdAsString(), "error");
                fwDeviceDao.updateStatusAsCompleted(workObj);
                return workObj;
            }

            firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.STARTED, job.getIdAsString(), "info");

            waitForCameraDetails(detailService, camera, credential);
            // An unchanged version after the first wait may just mean the camera has not finished.
            // The loop waits up to ten more times and stops as soon as the version differs.
            if (camera.getCameraFirmwareVersion().equals(workObj.getStartVersion())) {
                for (int count = 0; count < REVERT_COUNT; count++) {
                    log.debug("Trying " + count + " time to verify if it is an actually reversion");
                    waitForCameraDetails(detailService, camera, credential);

                    if (!workObj.getStartVersion().equals(camera.getCameraFirmwareVersion())) {
                        break;
                    }
                }
            }

            // The final version is whatever the camera object last held, even if the last detail
            // wait never reached the camera.
            workObj.setFinalVersion(camera.getCameraFirmwareVersion());
            fwDeviceDao.update(workObj);
        } finally {
            for (VmsClass vms : vmsFactory.createDmsClassObjects()) {
                vms.postUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
            }
        }

        //Allow time for device to be offline
        Thread.sleep(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
        cameraInfo.getStatsNeededForOfflineCheck(Collections.singletonList(camera));
        cameraInfo.determineOnline(camera);

        // Reverted is checked first. A reverted camera that is offline is reported as
        // THREAD_TIMEOUT, and one that is online as REVERTED.
        if (workObj.isReverted()) {
            if (!camera.getOnline()) {
                log.error("Camera[" + workObj.getIpAddress() + "] Upgrade failed and Camera is offline");
                firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.THREAD_TIMEOUT, job.getIdAsString(), "error");
            } else {
                log.warn("Camera[" + workObj.getIpAddress() + "] Upgrade Reverted");
                firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.REVERTED, job.getIdAsString(), "error");
            }
        } else if (workObj.succeeded(job.getFirmware())) {
            log.info("Camera[" + workObj.getIpAddress() + "] Upgrade Succeeded");
            firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.SUCCESS, job.getIdAsString(), "info");
        } else {
            log.warn("Camera[" + workObj.getIpAddress() + "] Upgrade caused Unexpected Version");
            firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.UNEXPECTED_VERSION, job.getIdAsString(), "error");
        }

        // Exceptions from steps after the upgrade starts, such as an interrupted sleep, leave call
        // before this line. That leaves the Completed status to the runner's failure or timeout
        // callback.
        fwDeviceDao.updateStatusAsCompleted(workObj);

        return workObj;
    }

    /** Waits 1 minute then tries 3 times to get camera's details,
     * returns when successful, otherwise continues down calling function */
    public static void waitForCameraDetails(CameraDetailService detailService, Camera camera, Credential credential)
            throws InterruptedException {

        // After the third failed try it still sleeps 15 seconds and then returns without error, so
        // the caller reads whatever details the camera object already had. Time spent is 60 s plus
        // 3 × 15 s = 105 s, plus the time taken by the failing calls.
        Thread.sleep(TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));

        int count = 0;
        while (count < 3) {
            try {
                detailService.addDetails(camera, credential);
                return;
            } catch (Exception e) {
                // count is incremented inside the message, so the attempts are logged as 1 to 3.
                log.info("Could not connect to camera after update, attempt " + ++count + "; waiting.", e);
                Thread.sleep(TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS));
            }
        }
    }
}
