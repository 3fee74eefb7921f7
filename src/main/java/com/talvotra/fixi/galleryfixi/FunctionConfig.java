package com.talvotra.fixi.galleryfixi;

import java.util.Collection;

/**
 * What one camera or gallery call may do. maxSize is how many photos may still be picked.
 * The system camera and picker used here neither edit nor rotate, so those options have no effect.
 */
public class FunctionConfig {

    int maxSize;

    private FunctionConfig(int maxSize) {
        this.maxSize = maxSize;
    }

    public static class Builder {
        private int maxSize;

        public Builder setMutiSelectMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            return this;
        }

        public Builder setEnableCamera(boolean enable) {
            return this;
        }

        public Builder setEnableRotate(boolean enable) {
            return this;
        }

        public Builder setRotateReplaceSource(boolean replace) {
            return this;
        }

        /**
         * Photos already chosen; the system picker cannot show them as chosen.
         */
        public Builder setSelected(Collection selected) {
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(maxSize);
        }
    }
}
