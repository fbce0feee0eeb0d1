/* Stand-in for the maker's libSystemTransform.so (not served), which PackageTransform loads
 * before libPackageTransform.so. The code calls none of its functions, so it is empty. */
