// Stand-in for the form platform: a grouping being built over a data set.
package kd.bos.algo;

public interface GroupbyDataSet {

    DataSet finish();
}
