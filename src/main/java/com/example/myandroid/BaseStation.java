package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Base station class used to store received base station CellID (SID-NID-BID)
// and coordinates
class BaseStation {

    /**
     * SID, NID and BID together form the sort and lookup key. The coordinates are carried along
     * but never compared.
     */
    private int SID;
    private int NID;
    private int BID;
    private double latitude;
    private double longitude;

    private BaseStation(int SID, int NID, int BID, double latitude, double longitude) {
        this.SID = SID;
        this.NID = NID;
        this.BID = BID;
        this.latitude = latitude;
        this.longitude = longitude;
    }


    // Attributes for list of base stations (SID-NID-BID + coordinates)
    // Base stations are extracted from a comma separated ASCII file
    //    SID,     NID,     BID,     latitude,    longitude
    //    21585,   11779,   54019,   41.4215,     2.27888
    // skipping the first line and lines starting with character #, % or ;
    //
    static class BaseStations {
        /**
         * Stays null until the first lookup reads the file. It is then sized at three slots per
         * counted line, and the sorter reorders the same array.
         */
        private BaseStation[] baseStations = null;
        private StationSorted stationSorted = null;
        /**
         * -1 means the file has not been read yet. Any value of 0 or more means it was read, so it
         * is never read again by this instance.
         */
        private int nBaseStations = -1;
        private String baseFileName;

        // Constructor
        BaseStations(String baseFileName) {
            this.baseFileName = baseFileName;
            this.nBaseStations = -1;
        }

        // Get the number of base stations
        int length() {
            return this.nBaseStations;
        }


        // Find the coordinates of a given base station
        Pair<Double, Double> findCoordinates(int SID, int NID, int BID) {

            // The first call reads and sorts the file, so only that lookup pays for file I/O and
            // sorting.
            final String TAG = "findCoordinates";
            boolean bDebugFlag = true;
            BaseStation bs;

            //
            // Return (0.0, 0.0) for undefined base station
            //
            if (SID == 0 || NID == 0 || BID == 0) {
                // A zero in any part of the key counts as undefined, so such a station is never
                // looked up, even if the file lists one.
                return Pair.create(0.0, 0.0);
            }

            if (bDebugFlag) {
                Log.i(TAG, SID + ":" + NID + ":" + BID + " nBaseStations " + this.nBaseStations
                        + " baseFileName " + this.baseFileName);
            }

            // Extract known base stations and
            // mark that base stations already have been extracted
            if (this.nBaseStations < 0) {
                // readBaseStations never returns a negative count, so even a missing or empty file
                // marks the file as read.
                this.nBaseStations = readBaseStations(this.baseFileName);
                // Sort base stations for subsequent lookup
                if (this.nBaseStations > 0) {
                    // The sorter keeps a reference to baseStations rather than a copy, so sorting
                    // reorders the stored stations in place.
                    this.stationSorted = new StationSorted(this.baseStations);
                    this.stationSorted.sort(this.nBaseStations);
                    if (bDebugFlag) {
                        Log.i(TAG, "Read " + this.stationSorted.length() + " known base stations");
                    }
                }
            }

            // Return (0.0, 0.0) if no base stations were extracted
            if (this.nBaseStations == 0) {
                // With no stations stored, stationSorted stays null, so returning here keeps the
                // lookup below from using it.
                return Pair.create(0.0, 0.0);
            }

            // The probe's coordinates are dummies; only SID, NID and BID take part in the
            // comparison.
            bs = new BaseStation(SID, NID, BID, 0.0, 0.0);
            // This is a binary search over the first nBaseStations slots. If keys are duplicated,
            // any one matching slot may be returned.
            int ndx = this.stationSorted.contains(bs);
            // If requested station not found, return (0.0, 0.0)
            if (ndx < 0) {
                return Pair.create(0.0, 0.0);
            }
            // Get the coordinates of the base station at index ndx
            return this.stationSorted.coordinates(ndx);
        } // findCoordinates

        // Read base stations into internal array
        private int readBaseStations(String baseFileName) {

            // The file is read twice: the first pass counts lines to size the array, and the
            // second parses and stores them.
            final String TAG = "readBaseStations";
            Log.v(TAG, "Trying to read base stations in file " + baseFileName);

            // Count the number of entries in the file
            int nl = readBaseStationFile(false);
            // Only lines of two or more characters after the first line are counted, comment lines
            // included, so the count is an upper bound on entries.
            if (nl == 0) {
                return 0;
            }

            // Each entry may expand into three base stations with BIDs spaced bstep apart
            Log.v(TAG, "Allocation for " + nl * 3 + " base stations");
            // Three slots per counted line cover the case where every line has a positive bstep.
            // For example, 10 counted lines reserve 30 slots.
            this.baseStations = new BaseStation[nl * 3];

            // The count becomes the number of stations actually stored, which may be below nl * 3.
            nl = readBaseStationFile(true);
            Log.v(TAG, "Managed to read " + nl + " base station entries");
            return nl;
        } // readBaseStations

        // Scan through base station file entires
        private int readBaseStationFile(boolean extractFlag) {

            // With extractFlag false, this returns the number of candidate lines. With true, it
            // returns the number of stations stored.
            final String TAG = "readBaseStationFile";
            int nFormatErrors = 0;


            //
            // If storage has not been allocated, return 0
            //
            if (extractFlag && this.baseStations == null) {
                return 0;
            }

            // Get reference to file
            if (CellTracker.fAppDir == null) {
                CellTracker.fAppDir = CellTracker.makeAppDir();
            }
            Log.i(TAG, "fAppDir " + CellTracker.fAppDir + " baseFileName " + this.baseFileName);
            File baseFile = new File(CellTracker.fAppDir, this.baseFileName);

            // Scan file line by line
            BufferedReader bufferedReader;
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(baseFile);
            } catch (FileNotFoundException e) {
                // File not found, return 0
                Log.w(TAG, "File " + this.baseFileName + " not found");
                return 0;
            }

            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            try {
                // The first line is read and discarded as a header, as the file format on
                // BaseStations describes.
                String line = bufferedReader.readLine();      // Read first line
                while (line != null) {
                    line = bufferedReader.readLine();         // Read next line
                    if (line == null) {
                        break;
                    }
                    // Both passes skip the same short lines, so the slots reserved from the count
                    // cover the stored stations.
                    if (line.length() < 2) {
                        continue;
                    }
                    if (extractFlag) {
                        // In this pass nFormatErrors is the number of stations stored so far,
                        // which is also the next free index into baseStations.
                        nFormatErrors += scanBaseStationLine(line, nFormatErrors);
                    } else {
                        nFormatErrors++;
                    }
                }
                bufferedReader.close();
            } catch (IOException e) {
                // After a read error, the count reached so far is returned.
                Log.e(TAG, "I/O exception " + e);
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                    // nothing more can be done with this file
                }
            }
            return nFormatErrors;
        } // readBaseStationFile

        //
        // Parse base station entry. Return number of base stations stored
        //
        private int scanBaseStationLine(String line, int nb) {

            final String TAG = "scanBaseStationLine";

            //
            // Skip null line
            //
            if (line.length() < 1) {
                return 0;
            }

            //
            // Skip comment lines
            //
            char ch = line.charAt(0);
            if (ch == ';' || ch == '#' || ch == '%') {
                return 0;
            }

            //
            // Split and parse coordinate line parts
            //
            String[] ar = line.split("\\s*,\\s*");
            if (ar.length < 5) {
                Log.e(TAG, "Too few parameters (" + ar.length + ") in " + line);
                return 0;
            }

            // bstep stays 0 unless a sixth field parses, and 0 means a single station.
            int SID, NID, BID, bstep = 0;
            double latitude, longitude;
            // Parse base station SID, NID and BID and coordinates
            try {
                SID = Integer.parseInt(ar[0]);
                NID = Integer.parseInt(ar[1]);
                BID = Integer.parseInt(ar[2]);
                latitude = Double.parseDouble(ar[3]);
                longitude = Double.parseDouble(ar[4]);
                if (ar.length > 5) {
                    try {
                        // An unparsable sixth field leaves bstep at 0, so the line is stored as
                        // one station instead of being dropped.
                        bstep = Integer.parseInt(ar[5]);
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (bstep > 0) {
                    // This check only logs; the three stations are stored anyway. For example,
                    // with bstep 16, BID 16 gives 16/16 % 16 = 1 and passes, while BID 32 gives 2
                    // and is logged.
                    if (BID / bstep % 16 != 1) {
                        Log.e(TAG, "Bad BID " + BID + " for bstep " + bstep);
                    }
                    for (int i = 0; i < 3; i++) {
                        // For example, BID 100 with bstep 10 stores BIDs 100, 110 and 120, all
                        // with the same coordinates.
                        this.baseStations[nb + i] = new BaseStation(SID, NID, i * bstep + BID, latitude, longitude);
                    }
                    return 3;
                } else {
                    this.baseStations[nb] = new BaseStation(SID, NID, BID, latitude, longitude);
                    return 1;
                }
            } catch (NumberFormatException e) {
                // A bad number in the first five fields drops the whole line, and nothing is
                // stored for it.
                Log.e(TAG, "Unable to parse " + line + e);
                return 0;
            } catch (ArrayIndexOutOfBoundsException e) {
                // This is thrown when the line's stations would go past the end of baseStations,
                // and the line is then dropped.
                Log.e(TAG, "ArrayIndexOutOfBounds " + line + e);
                return 0;
            }
        } // scanBaseStationLine

    } // BaseStations

    //
    // Class to sort and search base stations
    //
    private static class StationSorted {

        /**
         * Only indexes below nused are sorted and searched; slots above it may be null.
         */
        private int nused;
        private BaseStation[] baseStations = null;

        // Constructor to provide array with base stations
        StationSorted(BaseStation[] baseStations) {
            this.baseStations = baseStations;
            this.nused = 0;
        }

        // Get the number of elements currently placed within the array
        int length() {
            return this.nused;
        }

        // Sort the given base stations
        void sort(int n) {
            // nused is set before the null and zero checks, so length() reports n even when
            // nothing was sorted.
            nused = n;
            if (this.baseStations == null) {
                return;
            }
            if (this.nused == 0) {
                return;
            }
            this.sortStations(0, nused - 1);
        }

        // Look for a base station within the sorted array, returning the index if found
        int contains(BaseStation bs) {
            int ndx = -1;
            int lower, high, midd;
            if (this.baseStations == null) {
                return ndx;
            }
            if (this.nused == 0) {
                return ndx;
            }
            lower = 0;
            high = this.nused - 1;
            while (lower <= high) {
                midd = (lower + high) / 2;
                // Go high
                if (compareStations(bs, this.baseStations[midd]) > 0) {
                    lower = midd + 1;
                    continue;
                }
                // Station found, return index
                if (compareStations(bs, this.baseStations[midd]) >= 0) {
                    return midd;
                }
                // Go low
                high = midd - 1;
            }
            return ndx;
        }

        // Get the coordinates of a given base station
        Pair<Double, Double> coordinates(int i) {
            return Pair.create(this.baseStations[i].latitude, this.baseStations[i].longitude);
        }

        // Compare two stations
        // Return -1 if A's SID-NID-BID is before B's SID-NID-BID
        private int compareStations(BaseStation A, BaseStation B) {
            // Stations are ordered by SID, then NID, then BID, each ascending. The result is 0
            // only when all three match.
            int retVal = -1;
            if (A.SID < B.SID) {
                return retVal;
            } else if (A.SID > B.SID) {
                retVal = 1;
                return retVal;
            }
            if (A.NID < B.NID) {
                return retVal;
            } else if (A.NID > B.NID) {
                retVal = 1;
                return retVal;
            }
            if (A.BID < B.BID) {
                return retVal;
            } else if (A.BID > B.BID) {
                retVal = 1;
                return retVal;
            }

            return 0;
        }

        // Exchange two elements within array
        private void exchangeStations(int i, int j) {
            BaseStation t;

            t = this.baseStations[i];
            this.baseStations[i] = this.baseStations[j];
            this.baseStations[j] = t;
        }

        // Sort stations
        void sortStations(int low, int high) {
            int i = low;
            int j = high;
            // The pivot is the middle element's object. station1 keeps referring to it even after
            // that slot is swapped.
            BaseStation station1 = this.baseStations[low + (high - low) / 2];

            while (i < j) {
                // Find among all the elements
                // the lower index whose value is higher or equal to station1
                while (compareStations(this.baseStations[i], station1) < 0) {
                    i++;
                }
                // Find among all the elements
                // the high index whose value is less or equal to station1
                while (compareStations(this.baseStations[j], station1) > 0) {
                    j--;
                }
                // If we find a pair of elements out of order, exchange them
                if (i <= j) {
                    exchangeStations(i, j);
                    i++;
                    j--;
                }
            }
            // Sort array between low and j
            if (low < j) {
                sortStations(low, j);
            }
            // Sort array between i and high
            if (i < high) {
                sortStations(i, high);
            }
        } // sortStations

    } // StationSorted


} // BaseStation
