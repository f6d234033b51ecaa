package and.dev.cell;

class BlockDriveIDThread extends Thread {

    private int hadSavedSigsDriver = 0;
    private int hadSavedSigsDriver2 = 0;
    private int hadSavedConsolidatedPassenger = 0;
    private int hadSavedConsolidatedDriver = 0;
    private int hadSavedSigsPassenger = 0;
    private int hadSavedSigsPassenger2 = 0;
    double[] signalDirection = null;
    int passCount = 0;
    int driverCount = 0;
    double[] passengerArraySafe = new double[50];
    double[] driverArraySafe = new double[50];
    double[] rProcessSavedData;
    private double[] consolidatedData;
    private double[] consolidatedData2;
    private double[] consolidatedData3;
    private double[] consolidatedData4;
    private double[][] savedSigsDriver;
    private int[] savedSigsDriverCount;
    private int[] savedSigsDriverCount2;
    private double[] consolidatedSigsPassenger;
    private double[] consolidatedSigsDriver;
    private double[][] savedSigsPassenger;
    private int[] savedSigsPassengerCount;
    private int[] savedSigsPassengerCount2;

    /**
     * For the direction in signalDirection[it], stores the valley positions and the position of
     * the largest level rise. The window runs from it - 1650 to it + 449. Any value other than 1
     * or -1 saves nothing.
     */
    void ProcessTier2(int it, int l) {

        // Only algorithm choices 1 to 9 run this. Any other value leaves all fields untouched.
        if (Policy.driverIDAlg == 1
                || Policy.driverIDAlg == 2
                || Policy.driverIDAlg == 3
                || Policy.driverIDAlg == 4
                || Policy.driverIDAlg == 5
                || Policy.driverIDAlg == 6
                || Policy.driverIDAlg == 7
                || Policy.driverIDAlg == 8
                || Policy.driverIDAlg == 9) {



            double[] peaksPos = new double[1000];
            int q = 0;

            double maxHigh = 0;
            double maxHighVal = 0;
            int counter = 0;
            for (int u = it - 1200 - 450; u < it + 450; u++) {

                if (u < 64500 && u >= 0) {

                    consolidatedData[u] = Math.abs(rProcessSavedData[u]);

                    if (consolidatedData[u] > maxHighVal) {
                        maxHighVal = consolidatedData[u];
                    }

                    counter++;
                    // counter counts only in-range samples. With the whole window in range, counts
                    // 450 to 649 cover it - 1200 to it - 1001. maxHigh is the peak of that stretch
                    // and sets the significance level below.
                    if (counter >= 450 && counter < 650) {
                        if (consolidatedData[u] > maxHigh) {
                            maxHigh = consolidatedData[u];
                        }
                    }
                }
            }


            int clearZeros = 0;
            int lastPeak = 0;
            // Scans backwards, so once clearZeros is -1 every earlier valley is skipped.
            for (int u = it; u >= it - 1200; u--) {

                if (u < 64450 && u >= 0) {

                    // A valley: values do not fall for two samples on each side of u, and the
                    // second step to the right rises strictly.
                    if (consolidatedData[u] <= consolidatedData[u + 1] && consolidatedData[u + 1] < consolidatedData[u + 2]
                            && consolidatedData[u] <= consolidatedData[u - 1] && consolidatedData[u - 1] <= consolidatedData[u - 2]) {
                        boolean isSig = false;
                        // The valley is significant if any of the 51 samples from u - 50 to u
                        // exceeds maxHigh.
                        for (int x = u; x >= u - 50; x--) {

                            if (x < 64450 && x >= 0) {

                                if (consolidatedData[x] > maxHigh * 1.0) {
                                    isSig = true;
                                }
                            }



                        }
                        if (isSig == true && clearZeros != -1) {
                            double dis = Math.abs(u - lastPeak);
                            peaksPos[q] = u;
                            q++;
                            lastPeak = u;
                        } else {
                            // Both branches record the valley while clearZeros is not -1.
                            if (clearZeros != -1) {
                                double dis = Math.abs(u - lastPeak);
                                peaksPos[q] = u;
                                lastPeak = u;
                                q++;
                            }
                            // If none of the 201 samples from u - 200 to u exceeds 0.5, no earlier
                            // valley is recorded after this one. The 0.5 applies to unscaled data,
                            // since scaling happens later.
                            for (int x = u; x >= u - 200; x--) {

                                if (x < 64450 && x >= 0) {

                                    if (consolidatedData[x] > 0.5) {
                                        isSig = true;
                                    }
                                }
                            }
                            if (isSig == false) {

                                clearZeros = -1;
                            }
                        }
                    }
                }
            }



            double maxstd = 0;

            double maxRatio = 0;

            // For each x, compares the absolute sums of the 450 samples from x on with the 450
            // samples before x.
            for (int x = it - 1200; x < it; x++) {

                if (x < 64450 && x >= 0) {

                    double secondtermstd = 0;
                    double maxDifStd = 0;
                    for (int y = x; y < x + 450; y++) {

                        if (y < 64450 && y >= 0) {

                            secondtermstd += Math.abs(consolidatedData[y]);

                            if (Math.abs(consolidatedData[y] - consolidatedData[y - 1]) > maxDifStd) {
                                maxDifStd = Math.abs(consolidatedData[y] - consolidatedData[y - 1]);
                            }
                        }
                    }
                    double firsttermstd = 0;
                    double maxDifStd2 = 0;
                    for (int y = x - 450; y < x; y++) {

                        if (y < 64450 && y >= 0) {

                            firsttermstd += Math.abs(consolidatedData[y]);

                            if (Math.abs(consolidatedData[y] - consolidatedData[y - 1]) > maxDifStd2) {
                                maxDifStd2 = Math.abs(consolidatedData[y] - consolidatedData[y - 1]);
                            }
                        }
                    }
                    // A zero sum stores 0 instead of dividing. Example: after-sum 400 and
                    // before-sum 100 give ratio 4 and 400 * 20 / 100 = 80, so the square root
                    // favours louder stretches.
                    if (firsttermstd != 0 && secondtermstd != 0) {
                        consolidatedData2[x] = secondtermstd * Math.sqrt(secondtermstd) / firsttermstd;
                        consolidatedData4[x] = secondtermstd / firsttermstd;

                    } else {
                        consolidatedData2[x] = 0;
                        consolidatedData4[x] = 0;
                    }


                    if (consolidatedData2[x] > maxstd) {
                        maxstd = consolidatedData2[x];
                    }


                    if (consolidatedData4[x] > maxRatio) {
                        maxRatio = consolidatedData4[x];
                    }


                }

            }

            if (signalDirection[it] == 1) {


                for (int t = 0; t < q; t++) {
                    // At most five signatures are kept. The counters still grow past five, but
                    // nothing more is written.
                    if (t < 1000 && hadSavedSigsDriver < 5) {
                        savedSigsDriver[hadSavedSigsDriver][t] = peaksPos[t];
                    }
                }
                if (hadSavedSigsDriver < 5) {
                    savedSigsDriverCount[hadSavedSigsDriver] = q;
                }


                hadSavedSigsDriver++;

                if (hadSavedSigsDriver2 < 5) {
                    savedSigsDriverCount2[hadSavedSigsDriver2] = 0;
                }
                hadSavedSigsDriver2++;
            }
            if (signalDirection[it] == -1) {

                for (int t = 0; t < q; t++) {
                    if (t < 1000 && hadSavedSigsPassenger < 5) {
                        savedSigsPassenger[hadSavedSigsPassenger][t] = peaksPos[t];
                    }
                }
                // hadSavedSigsPassenger2 and hadSavedSigsPassenger advance together, so this guard
                // matches the index used.
                if (hadSavedSigsPassenger2 < 5) {
                    savedSigsPassengerCount[hadSavedSigsPassenger] = q;
                }

                hadSavedSigsPassenger++;

                if (hadSavedSigsPassenger2 < 5) {
                    savedSigsPassengerCount2[hadSavedSigsPassenger2] = 0;
                }
                hadSavedSigsPassenger2++;
            }



            double maxdg = 0;
            double maxdgPos = 0;


            // Scales each series so its maximum becomes 1. A zero maximum gives NaN or Infinity
            // rather than an exception.
            for (int u = it - 1200 - 450; u < it + 450; u++) {

                if (u < 64450 && u >= 0) {

                    consolidatedData[u] = consolidatedData[u] / maxHighVal;
                    consolidatedData2[u] = consolidatedData2[u] / maxstd;

                    consolidatedData4[u] = consolidatedData4[u] / maxRatio;



                    // Strict > keeps the earliest position among equal maxima.
                    if (consolidatedData2[u] > maxdg) {
                        maxdg = consolidatedData2[u];
                        maxdgPos = u;
                    }


                }

            }

            double maxDif = 0;

            for (int x = it - 1200 - 450; x < it - 10; x++) {

                if (x < 64450 && x >= 0) {

                    double localMaxDif = 0;
                    // Takes the maximum of the 12 samples up to x, minus the minimum of the 8
                    // after it. Example: 0.9 - 0.2 = 0.7 marks a drop just after x.
                    for (int y = x - 11; y <= x; y++) {
                        if (y < 64450 && y >= 0) {

                            if (consolidatedData2[y] > localMaxDif) {
                                localMaxDif = consolidatedData2[y];
                            }
                        }
                    }

                    // The sentinel is larger than any scaled value, so the first in-range sample
                    // replaces it.
                    double localMinDif = 999999;
                    for (int m = x + 1; m < x + 9; m++) {
                        if (m < 64450 && m >= 0) {

                            if (consolidatedData2[m] < localMinDif) {
                                localMinDif = consolidatedData2[m];
                            }
                        }
                    }

                    consolidatedData3[x] = localMaxDif - localMinDif;


                    if (consolidatedData3[x] > maxDif) {
                        maxDif = consolidatedData3[x];
                    }
                }

            }

            for (int l2 = it - 1200 - 450; l2 < it + 450; l2++) {
                if (l2 < 64450 && l2 >= 0) {

                    consolidatedData3[l2] = consolidatedData3[l2] / maxDif;

                }

            }

            //end normalize

            if (signalDirection[it] == 1) {
                // ProcessTier3 searches around this position.
                consolidatedSigsDriver[hadSavedConsolidatedDriver] = maxdgPos;
                hadSavedConsolidatedDriver++;
            }
            if (signalDirection[it] == -1) {
                consolidatedSigsPassenger[hadSavedConsolidatedPassenger] = maxdgPos;
                hadSavedConsolidatedPassenger++;
            }


        }//if passed alg choice
    }

    /**
     * For driver and then passenger, finds the offset near the first saved position whose mean of
     * data2 across repeats 22686 samples apart is highest. The offset is kept only if that mean
     * reaches threshold. A side with fewer than two saved positions keeps its previous count and
     * array.
     */
    void ProcessTier3(double[] data2, double threshold, int d3pos) {
        double maxDet = 0;

        int maxDetPos = 0;

        //driver
        if (hadSavedConsolidatedDriver >= 2) {
            // Searches d3pos samples either side of the first saved driver position.
            for (int h = (int) consolidatedSigsDriver[0] - d3pos; h < (int) consolidatedSigsDriver[0] + d3pos; h++) {
                // h below 41744 keeps h + 22686 at most 64429.
                if (h < 41744 && h >= 0) {
                    if (h < 64450 && h >= 0) {

                        if (hadSavedConsolidatedDriver >= 3 && h < 19058) {

                            // Three repeats are averaged only when h is below 19058, which keeps h
                            // + 45372 at most 64429.
                            double currDetL = (data2[h] + data2[h + 22686] + data2[h + 22686 * 2])
                                    / 3;

                            if (currDetL > maxDet) {
                                maxDet = currDetL;
                                maxDetPos = h;
                            }
                        } else {

                            double currDetL = data2[h] + data2[h + 22686];

                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }
            }

            // On success the array holds two or three positions 22686 apart. For example, 1000
            // gives 1000, 23686 and 46372, and driverCount says how many.
            if (maxDet >= threshold) {
                driverCount = 0;

                driverArraySafe[driverCount] = maxDetPos;
                driverCount++;
                driverArraySafe[driverCount] = maxDetPos + 22686;
                driverCount++;
                if (hadSavedConsolidatedDriver >= 3) {
                    driverArraySafe[driverCount] = maxDetPos + 22686 * 2;
                    driverCount++;
                }

            } else {
                // driverCount stays 0 if every pass below misses threshold. maxDet is not reset,
                // so this two-repeat pass moves maxDetPos only when it beats the best score
                // already found.
                driverCount = 0;
                for (int h = (int) consolidatedSigsDriver[0] - d3pos; h < (int) consolidatedSigsDriver[0] + d3pos; h++) {
                    if (h < 41744 && h >= 0) {
                        if (h < 64450 && h >= 0) {


                            double currDetL = data2[h] + data2[h + 22686];


                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }

                if (maxDet >= threshold) {
                    driverCount = 0;

                    driverArraySafe[driverCount] = maxDetPos;
                    driverCount++;
                    driverArraySafe[driverCount] = maxDetPos + 22686;
                    driverCount++;

                } else {

                    // Last attempt: searches around the second saved driver position, only when
                    // three were saved.
                    if (hadSavedConsolidatedDriver >= 3) {

                        for (int h = (int) consolidatedSigsDriver[1] - d3pos; h < (int) consolidatedSigsDriver[1] + d3pos; h++) {
                            if (h < 41744 && h >= 0) {
                                if (h < 64450 && h >= 0) {
                                    double currDetL = data2[h] + data2[h + 22686];


                                    if (currDetL / 2 > maxDet) {
                                        maxDet = currDetL / 2;
                                        maxDetPos = h;
                                    }

                                }
                            }
                        }

                        if (maxDet >= threshold) {
                            driverCount = 0;

                            driverArraySafe[driverCount] = maxDetPos;
                            driverCount++;
                            driverArraySafe[driverCount] = maxDetPos + 22686;
                            driverCount++;
                            // The third position here depends on hadSavedSigsDriver, not
                            // hadSavedConsolidatedDriver.
                            if (hadSavedSigsDriver >= 3) {
                                driverArraySafe[driverCount] = maxDetPos + 22686 * 2;
                                driverCount++;
                            }


                        }

                    }
                }

            }
        }

        ///////end driver

        //passengers

        maxDet = 0;

        // Reset so the passenger search does not compete with the driver's best score.
        maxDetPos = 0;

        // Same search as for the driver. The fallback around the second position stores only two
        // positions.
        if (hadSavedConsolidatedPassenger >= 2) {
            for (int h = (int) consolidatedSigsPassenger[0] - d3pos; h < (int) consolidatedSigsPassenger[0] + d3pos; h++) {
                if (h < 41744 && h >= 0) {
                    if (h < 64450 && h >= 0) {

                        if (hadSavedConsolidatedPassenger >= 3 && h < 19058) {

                            double currDetL = (data2[h] + data2[h + 22686] + data2[h + 22686 * 2])
                                    / 3;

                            if (currDetL > maxDet) {
                                maxDet = currDetL;
                                maxDetPos = h;
                            }
                        } else {

                            double currDetL = data2[h] + data2[h + 22686];

                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }
            }

            if (maxDet >= threshold) {
                passCount = 0;

                passengerArraySafe[passCount] = maxDetPos;
                passCount++;
                passengerArraySafe[passCount] = maxDetPos + 22686;
                passCount++;

                if (hadSavedConsolidatedPassenger >= 3) {
                    passengerArraySafe[passCount] = maxDetPos + 22686 * 2;
                    passCount++;
                }

            } else {
                // passCount stays 0 if every pass below misses threshold. maxDet carries over from
                // the three-repeat search.
                passCount = 0;
                for (int h = (int) consolidatedSigsPassenger[0] - d3pos; h < (int) consolidatedSigsPassenger[0] + d3pos; h++) {
                    if (h < 41744 && h >= 0) {
                        if (h < 64450 && h >= 0) {


                            double currDetL = data2[h] + data2[h + 22686];


                            if (currDetL / 2 > maxDet) {
                                maxDet = currDetL / 2;
                                maxDetPos = h;
                            }

                        }
                    }
                }

                if (maxDet >= threshold) {
                    passCount = 0;

                    passengerArraySafe[passCount] = maxDetPos;
                    passCount++;
                    passengerArraySafe[passCount] = maxDetPos + 22686;
                    passCount++;

                } else {

                    if (hadSavedConsolidatedPassenger >= 3) {
                        for (int h = (int) consolidatedSigsPassenger[1] - d3pos; h < (int) consolidatedSigsPassenger[1] + d3pos; h++) {
                            if (h < 41744 && h >= 0) {
                                if (h < 64450 && h >= 0) {
                                    double currDetL = data2[h] + data2[h + 22686];


                                    if (currDetL / 2 > maxDet) {
                                        maxDet = currDetL / 2;
                                        maxDetPos = h;
                                    }

                                }
                            }
                        }

                        if (maxDet >= threshold) {
                            passCount = 0;

                            passengerArraySafe[passCount] = maxDetPos;
                            passCount++;
                            passengerArraySafe[passCount] = maxDetPos + 22686;
                            passCount++;


                        }

                    }
                }

            }

            //end passengers
        }

    }
}
