/*
 * Holds the name of a storage root directory plus five sub-directory names, filled in only through
 * the nested Builder. The Builder takes the root name in its constructor and optional overrides
 * through chained setters. build() then copies everything into a new configuration, putting the
 * matching DEFAULT_* constant in place of each sub-directory name left null. The root name gets no
 * default, so a null root stays null.
 */
package cn.ixvaren.config.storage;

public class StorageConfiguration {
    private String rootDirName;
    private String picDirName;
    private String mediaDirName;
    private String voiceDirName;
    private String documentDirName;
    private String hiddenDirName;

    public String getRootDirName() {
        return rootDirName;
    }

    public String getPicDirName() {
        return picDirName;
    }

    public String getMediaDirName() {
        return mediaDirName;
    }

    public String getVoiceDirName() {
        return voiceDirName;
    }

    public String getDocumentDirName() {
        return documentDirName;
    }

    public String getHiddenDirName() {
        return hiddenDirName;
    }

    /**
     * Fluent builder: each setter returns this so calls can be chained, in any order, and a later
     * call to the same setter replaces the earlier value.
     */
    public static class Builder {
        public static final String DEFAULT_PIC_DIR_NAME = "pics";
        public static final String DEFAULT_MEDIA_DIR_NAME = "medium";
        public static final String DEFAULT_VOICE_DIR_NAME = "voices";
        public static final String DEFAULT_DOCUMENT_DIR_NAME = "documents";
        public static final String DEFAULT_HIDDEN_DIR_NAME = ".hidden";

        private String rootDirName;
        private String picDirName;
        private String mediaDirName;
        private String voiceDirName;
        private String documentDirName;
        private String hiddenDirName;

        public Builder(String rootDirName) {
            this.rootDirName = rootDirName;
        }

        public Builder setPicDirName(String picDirName) {
            this.picDirName = picDirName;
            return this;
        }

        public Builder setMediaDirName(String mediaDirName) {
            this.mediaDirName = mediaDirName;
            return this;
        }

        public Builder setVoiceDirName(String voiceDirName) {
            this.voiceDirName = voiceDirName;
            return this;
        }

        public Builder setDocumentDirName(String documentDirName) {
            this.documentDirName = documentDirName;
            return this;
        }

        public Builder setHiddenDirName(String hiddenDirName) {
            this.hiddenDirName = hiddenDirName;
            return this;
        }

        /**
         * Only null triggers a default, so passing null to a setter restores the default while an
         * empty string is kept as is. Example: new Builder("app").setPicDirName("img").build()
         * gives pic "img", media "medium", voice "voices", document "documents", hidden ".hidden".
         */
        public StorageConfiguration build() {
            StorageConfiguration config = new StorageConfiguration();
            // The root name is copied without a fallback, unlike the sub-directory names below.
            config.rootDirName = this.rootDirName;
            config.picDirName = this.picDirName == null ? DEFAULT_PIC_DIR_NAME : this.picDirName;
            config.mediaDirName = this.mediaDirName == null ? DEFAULT_MEDIA_DIR_NAME : this.mediaDirName;
            config.voiceDirName = this.voiceDirName == null ? DEFAULT_VOICE_DIR_NAME : this.voiceDirName;
            config.documentDirName = this.documentDirName == null ? DEFAULT_DOCUMENT_DIR_NAME : this.documentDirName;
            config.hiddenDirName = this.hiddenDirName == null ? DEFAULT_HIDDEN_DIR_NAME : this.hiddenDirName;

            return config;
        }
    }
}
