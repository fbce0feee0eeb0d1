// Stand-in for the callback type of the maker's PackageTransform library (not served). Only the
// native startRealTimeTransform names it and nothing calls that, so it has no members.
package com.hikvision.packagetransform;

public interface OutputDataCallback {
}
