package med.chebawarda.mix2018;

/**
 * The activity's handle on a running track info load: the only thing it does with one is cancel
 * it. LoadTask, the base of the three info tasks, is the class that serves under this name.
 */
interface TrackInfoTask {

    /**
     * Same contract as AsyncTask.cancel: true when the load was stopped before it finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);

}
