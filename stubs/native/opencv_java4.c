/* Stand-in for OpenCV's libopencv_java4.so, which VideoStabilizerLib loads before
 * libvideostabilizer.so. The code calls none of its functions, so it is empty. */
