package com.pb.spectrum.egm.cli.dbresource.util;

import java.util.List;

/**
 * The datasets sent to the server for validation, and the same list as it answers.
 */
public class DataInfoList {
    private List<DataInfo> dataInfoList;

    public List<DataInfo> getDataInfoList() {
        return dataInfoList;
    }

    public void setDataInfoList(List<DataInfo> dataInfoList) {
        this.dataInfoList = dataInfoList;
    }
}
