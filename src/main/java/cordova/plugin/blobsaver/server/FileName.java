/*
 * Splits a name at its last dot and keeps the dot with the extension: "a.b.txt" gives "a.b" and
 * ".txt", "README" gives ext "", and ".bashrc" gives base "".
 */
package cordova.plugin.blobsaver.server;

class FileName {
    private String fullName;
    private String base;
    private String ext;

    public FileName(String fullName) {
        this.fullName = fullName;
        int dot = fullName.lastIndexOf(".");
        if(dot > -1) {
            this.base = fullName.substring(0, dot);
            this.ext = fullName.substring(dot);
        } else {
            this.base = fullName;
            this.ext = "";
        }
    }

    public String getBase() {
        return base;
    }

    public String getExt() {
        return ext;
    }

    public String getFullName() {
        return fullName;
    }
}
