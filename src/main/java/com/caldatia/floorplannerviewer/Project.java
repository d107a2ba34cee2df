package com.caldatia.floorplannerviewer;

public class Project {

    /**
     * Builds a native project from the FML source and holds its pointer until finalization.
     */
    public Project(String fmlSource) {
        ptr = alloc(fmlSource);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native project only when the garbage collector finalizes this object, so the
        // timing is not fixed.
        delete(ptr);
    }

    /**
     * Calls native code on each call to build the floors from the native project.
     */
    public Floor[] getFloors() {
        return getFloors(ptr);
    }

    /**
     * Finds information about a design with the given ID in this project.
     * @param id design ID.
     * @return a {@link Design}, or {@code null} if there is no design with
     * the given ID.
     */
    public Design findDesign(int id) {
        return findDesign(ptr, id);
    }

    private final long ptr;

    /**
     * Allocate a new native project from the given FML source.
     * @param fmlSource FML source
     * @return native pointer, as long
     */
    private native long alloc(String fmlSource);

    /**
     * Destroy the native project.
     * @param ptr native project pointer, as long
     */
    private native void delete(long ptr);

    /**
     * @param ptr native project pointer, as long
     */
    private native Floor[] getFloors(long ptr);

    /**
     * @param ptr native project pointer, as long
     * @param id design ID
     * @return {@link Design} instance, or {@code null} if no design
     * with the given ID exists.
     */
    private native Design findDesign(long ptr, int id);

    public static class Design {
        private final long ptr;

        /**
         * Wraps a native design pointer, which is freed through deleteDesign when this object is
         * finalized.
         */
        public Design(long ptr) {
            this.ptr = ptr;
        }

        @Override
        protected void finalize() throws Throwable {
            deleteDesign(ptr);
        }
    }

    /**
     * @param ptr native pointer of a {@link Design}, as long
     */
    private static native void deleteDesign(long ptr);
}
