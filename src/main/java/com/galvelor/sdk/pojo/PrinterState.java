/*
 * Holds a live printing snapshot: device status and error code, the current job's id, name and
 * state, the current page's id and state, a copies count, and the same ink fields as HomepageInfo.
 * Each setter stores its argument unchanged and each getter returns it. Unlike the other holders
 * in this package it does not implement Serializable, and QueryResult has no field for it.
 */
package com.galvelor.sdk.pojo;

public class PrinterState {
    //0-打印机离线，1-打印间闲置，2-打印机打印中
    private int deviceStatus;
    //错误码
    private int errorCode;
    //固件状态，0-空闲，1-缓冲中，2-打印中，3-打印中止中，4-打印暂停，5-完成，6-出错
    private int jobStatus;
    //    任务的id
    private int jobId;
    //    任务的名称
    private String jobName;
    //    页面状态，0-RIP中，1-打印中，2-完成，3-出错
    private int pageStatus;
    //    页面/图片id
    private int pageId;
    //    正在打印页数，未上报，生成0
    private int printingCopies;
    /*墨盒信息*/
    //0-单墨盒(三彩&黑墨混用)，1-双墨盒(三彩&黑墨分开)
    private int inkType;
    // 0-正常，1-缺墨，2-不存在
    private int cyanStatus;
    // 0-100
    private int cyanPercent;
    // 0-正常，1-缺墨，2-不存在
    private int magentaStatus;
    // 0-100
    private int magentaPercent;
    // 0-正常，1-缺墨，2-不存在
    private int yellowStatus;
    // 0-100
    private int yellowPercent;
    // 0-正常，1-缺墨，2-不存在
    private int keyStatus;
    // 0-100
    private int keyPercent;

    public int getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * deviceStatus and jobStatus are independent fields; nothing keeps device state 2 in step with
     * job state 2.
     */
    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getJobStatus() {
        return jobStatus;
    }

    /**
     * Seven codes, 0 to 6, are listed on the field. Any int is stored, and no order between the
     * codes is enforced.
     */
    public void setJobStatus(int jobStatus) {
        this.jobStatus = jobStatus;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * Null until set; this is the only String field here.
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public int getPageStatus() {
        return pageStatus;
    }

    /**
     * Page state is separate from job state, so jobStatus 2 with pageStatus 0 is a valid pair to
     * store.
     */
    public void setPageStatus(int pageStatus) {
        this.pageStatus = pageStatus;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getPrintingCopies() {
        return printingCopies;
    }

    /**
     * The field comment says the device does not report this and 0 is generated; the setter still
     * accepts any count.
     */
    public void setPrintingCopies(int printingCopies) {
        this.printingCopies = printingCopies;
    }

    public int getInkType() {
        return inkType;
    }

    public void setInkType(int inkType) {
        this.inkType = inkType;
    }

    public int getCyanStatus() {
        return cyanStatus;
    }

    /**
     * The ink fields match HomepageInfo name for name, and each colour's status and percent are
     * set independently.
     */
    public void setCyanStatus(int cyanStatus) {
        this.cyanStatus = cyanStatus;
    }

    public int getCyanPercent() {
        return cyanPercent;
    }

    public void setCyanPercent(int cyanPercent) {
        this.cyanPercent = cyanPercent;
    }

    public int getMagentaStatus() {
        return magentaStatus;
    }

    public void setMagentaStatus(int magentaStatus) {
        this.magentaStatus = magentaStatus;
    }

    public int getMagentaPercent() {
        return magentaPercent;
    }

    public void setMagentaPercent(int magentaPercent) {
        this.magentaPercent = magentaPercent;
    }

    public int getYellowStatus() {
        return yellowStatus;
    }

    public void setYellowStatus(int yellowStatus) {
        this.yellowStatus = yellowStatus;
    }

    public int getYellowPercent() {
        return yellowPercent;
    }

    public void setYellowPercent(int yellowPercent) {
        this.yellowPercent = yellowPercent;
    }

    public int getKeyStatus() {
        return keyStatus;
    }

    public void setKeyStatus(int keyStatus) {
        this.keyStatus = keyStatus;
    }

    public int getKeyPercent() {
        return keyPercent;
    }

    public void setKeyPercent(int keyPercent) {
        this.keyPercent = keyPercent;
    }
}
