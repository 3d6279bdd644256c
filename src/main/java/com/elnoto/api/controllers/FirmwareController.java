/*
 * Servlet for creating, tracking and aborting firmware upgrade jobs, backed by a job table and a
 * per-device target table. sendFirmware attaches the uploaded file to the job and, if verification
 * passes, purges finished jobs. It then stores the new job and its camera targets as Pending and
 * calls FirmwareUpgradeRunner directly. getJobStatus and requestAbort both rely on the status that
 * deviceDao computes from a job's device rows; an abort marks pending devices Completed and
 * succeeds only if the recomputed status is Completed. The nested command classes check the
 * request type and required fields in validate and hold the typed request for these methods.
 */
package com.elnoto.api.controllers;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.api.json.FirmwareRequest;
import com.elnoto.api.json.JobStatusRequest;
import com.elnoto.api.json.JobStatusResponse;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.threading.FirmwareUpgradeRunner;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.File;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

@WebServlet(urlPatterns = {"/firmware"})
@MultipartConfig
public class FirmwareController extends Controller {
  @Inject private Logger                 log;
  @Inject private FwUpgradeJobDao        firmwareUpgradeDao;
  @Inject private FwDeviceDao            deviceDao;
  @Inject private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
  @Inject private FirmwareUpgradeRunner  firmwareUpgradeRunner;

  @Api
  public JsonResponse sendFirmware(FirmwareCommand cmd) {
    JsonResponse response = new JsonResponse();

    try {
      log.info("Received request: " + cmd.request);
      log.info("Received file from request: " + cmd.getFile());
      log.info("Received job from request: " + cmd.getJobDetails());
      log.info("Received target from request: " + cmd.getTargetDetails());
      FirmwareUpgradeDto job = cmd.getJobDetails();
      // The uploaded file's path is copied onto the job's firmware record before the
      // isFileVerified check and before any create below.
      job.getFirmware().setFilePath(cmd.getFile().getPath());
      if (job.getFirmware().isFileVerified()) {
        // New rows are written when no job has this id, when the job table is empty, or when the
        // job's computed status is not Pending. A resend for a job that is still Pending skips
        // insertion and only re-triggers the runner.
        if (firmwareUpgradeDao.queryBuilder().where().eq("id", job.getId()).countOf() == 0 ||
            firmwareUpgradeDao.queryBuilder().countOf() == 0 ||
            !deviceDao.getCalculatedJobStatus(job.getId()).equals(FirmwareUpgradeDto.JobStatus.Pending)) {
          List<FirmwareUpgradeDto> currentJobs = firmwareUpgradeDao.queryForAll();
          // Every stored job whose computed status is Completed or NotExist is deleted along with
          // its device rows before the new job is inserted.
          for (FirmwareUpgradeDto dto : currentJobs) {
            FirmwareUpgradeDto.JobStatus jobStatus = deviceDao.getCalculatedJobStatus(dto.getId());
            if (jobStatus.equals(FirmwareUpgradeDto.JobStatus.Completed) ||
                jobStatus.equals(FirmwareUpgradeDto.JobStatus.NotExist)) {
              firmwareUpgradeDao.delete(dto);
              List<FirmwareUpgradeDto.CameraTarget> completedDevices = deviceDao.queryBuilder().where().eq("jobId", dto.getId()).query();
              deviceDao.delete(completedDevices);
            }
          }
          // The job row is created before its devices, and each device is then linked through
          // job.getId().
          firmwareUpgradeDao.create(job);

          FirmwareUpgradeDto.RATarget raTarget = cmd.getTargetDetails();
          List<FirmwareUpgradeDto.CameraTarget> devices = raTarget.getTargets();
          // Each target starts as Pending under this job, which is the data getCalculatedJobStatus
          // and requestAbort later work from.
          for (FirmwareUpgradeDto.CameraTarget device : devices) {
            device.setJobId(job.getId());
            device.setStatus(FirmwareUpgradeDto.JobStatus.Pending);
            deviceDao.create(device);
          }
        }
        // Called directly with a null Quartz context whenever the file is verified, whether or not
        // new rows were written above.
        firmwareUpgradeRunner.execute((JobExecutionContext) null);
      } else {
        response.setError("Failed to verify firmware file signature");
      }

    } catch (SQLException e) {
      log.error("Exception checking firmware response for API#sendFirmware", e);
      response.setError("Exception checking firmware response for API#sendFirmware", e);
    }

    return response;
  }

  @Api
  public JobStatusResponse getJobStatus(StatusCommand statusCommand) {
    JobStatusResponse response = new JobStatusResponse();
    log.debug("got jobId: "+statusCommand.validatedRequest.getJobId());

    try {
      FirmwareUpgradeDto.JobStatus jobStatus = deviceDao.getCalculatedJobStatus(statusCommand.validatedRequest.getJobId());
      // A null computed status is reported as an unknown job rather than as an exception.
      if (jobStatus != null)
        response.addJobStatus(jobStatus);
      else
        response.setError("Unknown Job Status");
    } catch (Exception e) {
      // Any failure, including SQL errors, is returned as the exception message in the response.
      response.setError(e.getMessage());
    }

    return response;
  }

  @Api
  public JobStatusResponse requestAbort(StatusCommand abortRequestCommand) {
    JobStatusResponse response = new JobStatusResponse();
    log.debug("got abort request for jobId: "+abortRequestCommand.validatedRequest.getJobId());
    Long jobToAbort = abortRequestCommand.validatedRequest.getJobId();

    // First abort all the pending ones in the device table
    List<FirmwareUpgradeDto.CameraTarget> pendingDevices = deviceDao.getAllPendingDevices(jobToAbort);
    // Each pending device is flagged aborted, set to Completed and saved. A failed update records
    // an ABORT_FAILED event for that camera and the loop continues with the rest.
    for (FirmwareUpgradeDto.CameraTarget deviceToAbort : pendingDevices) {
      Camera camera = new Camera(deviceToAbort.getIpAddress());
      try {
        deviceToAbort.setAborted(true);
        deviceToAbort.setStatus(FirmwareUpgradeDto.JobStatus.Completed);
        deviceDao.update(deviceToAbort);
        firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.CANCELLED, jobToAbort.toString(), "info");
      } catch (SQLException e) {
        firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.ABORT_FAILED, jobToAbort.toString(), "error");
        log.error("Error in updating device table status", e);
      }
    }

    // Now, recalculate Job Status
    FirmwareUpgradeDto.JobStatus jobStatus = null;
    // If this query fails, jobStatus stays null, which sends the method into the failure branch
    // below.
    try {
      jobStatus = deviceDao.getCalculatedJobStatus(jobToAbort);
      response.addJobStatus(jobStatus);
    } catch (SQLException e) {
      log.error("Exception querying Job Status",e);
    }

    // The abort counts as done only if the recomputed status is Completed; otherwise a job-level
    // ABORT_FAILED event is added, and the response can then carry both a status and an error.
    if (jobStatus == null || !jobStatus.equals(FirmwareUpgradeDto.JobStatus.Completed)) {
      firmwareUpgradeEventTracker.addEvent(CFUMEvents.ABORT_FAILED, jobToAbort);
      response.setError("Failed to abort, job status is not "+FirmwareUpgradeDto.JobStatus.Completed);
    }

    return response;
  }

  // The getters read validatedRequest, so they work only after validate has accepted a
  // FirmwareRequest with a file, job details and target details.
  public static class FirmwareCommand extends Controller.Command {
    private FirmwareRequest validatedRequest;

    public File getFile() {
      return validatedRequest.getFile();
    }

    public FirmwareUpgradeDto getJobDetails() {
      return validatedRequest.getJobDetails();
    }

    public FirmwareUpgradeDto.RATarget getTargetDetails() {
      return validatedRequest.getTargetDetails();
    }

    @Override
    public void validate() {
      log.info("request: "+request);
      // A null request or any other request type is rejected with InvalidParameterException.
      if (request != null && request instanceof FirmwareRequest) {
        validatedRequest = (FirmwareRequest)request;
        if (validatedRequest.getFile() == null)
          throw new InvalidParameterException("File not received in MultiPart request");
        if (!validatedRequest.hasJobDetails())
          throw new InvalidParameterException("Job not received in MultiPart request");
        if (!validatedRequest.hasTargetDetails())
          throw new InvalidParameterException("Target not received in MultiPart request");
      } else {
        throw new InvalidParameterException("Request in MultiPartTestCommand is missing or of an invalid type");
      }
    }
  }

  // validatedRequest is package-visible and read directly by getJobStatus and requestAbort;
  // validate requires a JobStatusRequest with a non-null job id.
  public static class StatusCommand extends Controller.Command {
    JobStatusRequest validatedRequest;

    @Override
    public void validate() {
      if (request != null && request instanceof JobStatusRequest) {
        validatedRequest = (JobStatusRequest) request;
        if (validatedRequest.getJobId() == null)
          throw new InvalidParameterException("Job Id not received in Status command request");
      } else {
        throw new InvalidParameterException("Request in Status Command is missing or of an invalid type");
      }
    }
  }

}
