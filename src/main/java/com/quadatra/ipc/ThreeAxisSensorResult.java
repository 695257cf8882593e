/*
 * Decodes three-axis sensor samples for one configured sensor kind and delivers each sample to an
 * optional callback. The constructor picks a type string and a short name from the sensor kind,
 * and the type string serves as both the id and the result type. SetResult reads a timestamp and
 * three floats into fields reused on every call. It then copies them into a fresh result object,
 * so values already handed to the callback are not overwritten by the next sample.
 */
package com.quadatra.ipc;

import android.util.Log;

import com.quadatra.results.ResultTypeNames.ThreeAxisSensorResultType;
import com.quadatra.results.ThreeAxisSensorCallbackInterface;
import com.quadatra.results.ThreeAxisSensorResultInterface;

public class ThreeAxisSensorResult implements ResultInterface
{
    private static final String TAG = "LIBFM-SDK";
	ThreeAxisSensorCallbackInterface _callback;
    double[] _data = new double[0];
    double[] _noise = new double[3];
    double _time = 0.0;
    String _name;
    String _id;
    private String _type;
    private ThreeAxisSensorResultType _enumtype;

    public ThreeAxisSensorResult(ThreeAxisSensorCallbackInterface callback,
                                 ThreeAxisSensorResultType type) {
        _data = new double[3];
        _time = 0.0;
        _callback = callback;
        // Stays UNKNOWN, with a null short name, for any kind not matched below; the error is only
        // logged.
        _type = "UNKNOWN";
        _enumtype = type;
        switch (type) {
            case RAW_ACCELEROMETER:
                _type = "RAW_ACCELEROMETER";
                _name = "acc1";
                break;
            case RAW_MAGNETOMETER:
                _type = "RAW_MAGNETOMETER";
                _name = "mag1";
                break;
            case CALIBRATED_ACCELEROMETER:
                _type = "CALIBRATED_ACCELEROMETER";
                _name = "acc2";
                break;
            case CALIBRATED_MAGNETOMETER:
                _type = "CALIBRATED_MAGNETOMETER";
                _name = "mag2";
                break;
            case RAW_GYROSCOPE:
                _type = "RAW_GYROSCOPE";
                _name = "gyr1";
                break;
            case VIRTUAL_GYRO:
                _type = "VIRTUAL_GYRO";
                _name = "gyr3";
                break;
            default:
                Log.e(TAG, "Unknown result type!");
                break;
        }
    }

	public String GetID () {
		return _type;
	}

	public String GetResultType () {
		return _type;
	}

    public String GetOptionalEnsembleId(){
        return "";
    }


	public void SetResult(AbstractSubscriber subscription) {

		_time = subscription.getDouble();
        // The loop length comes from _data, which the constructor sizes to three, so exactly three
        // floats are consumed per record.
        for (int i = 0; i < _data.length; i++) {
            _data[i] = subscription.getFloat();
        }

        ThreeAxisResult result = new ThreeAxisResult(_name, null, _noise);
        // SetNewData copies the three values, so the result keeps its own data apart from the
        // shared _data buffer.
        result.SetNewData(_time, _data);
        if (_callback != null) {
            _callback.SetNewSensorData(result);
        }
    }

    private class JsonCal {
        float TIME;
        float[] OFFSET;
        float[] SKR;
    }

    private class ThreeAxisResult implements ThreeAxisSensorResultInterface {
        double _caltime = 0;
        double _time = 0;
        double[] _noise = new double[3];
        double[] _data = new double[3];
        double[][] _skr = new double[3][3];
        double[] _offset = new double[3];
        String _name;

        public ThreeAxisResult(String shortname, JsonCal cal, double[] noise) {
            _name = shortname;
        }

        /**
         * Expects at least three elements in data; a shorter array throws
         * ArrayIndexOutOfBoundsException.
         */
        void SetNewData(double time, double[] data) {
            for (int j = 0; j < 3; j++) {
                _data[j] = data[j];
            }
            _time = time;
        }

        @Override
        public double[]GetVec() {
            return _data;
        }

        @Override
        public String GetShortName() { return _name; }

        @Override
        public double GetTime() { return _time; }

        /**
         * Reports the sensor kind of the enclosing instance, read through the inner class's link
         * to that instance.
         */
        @Override
        public ThreeAxisSensorResultType GetResultType() {return _enumtype; }

        public double[] GetOffset() {
            return _offset;
        }

        public double[][] GetSKRMatrix() {
            return _skr;
        }

        @Override
        public double[] GetNoise() {
            return _noise;
        }
    }

}
