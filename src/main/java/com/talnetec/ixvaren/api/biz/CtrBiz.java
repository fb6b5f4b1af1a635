/*
 * Wraps the RollCallApi module used for roll calls: listing courses, picking students at random,
 * running automatic and NFC sign-in, and reading or editing past roll-call records. Each static
 * method sends one request through the inherited request helper and, where an answer is expected,
 * decodes it with Gson. Several calls add the code of App.getCurrentUser(), so they depend on a
 * current user being available. Some automatic roll-call calls are keyed by an int callListId,
 * while startSignIn and getSignInResult work by course id and history calls by course id plus call
 * time. retrieveCourses alone reshapes the raw data, cutting a packed name string into course
 * fields and sorting the result.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.AutoCtrInfo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.model.CtrData;
import com.talnetec.ixvaren.model.CtrHistory;
import com.talnetec.ixvaren.model.Node;
import com.talnetec.ixvaren.model.SignInfo;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.StructUser;
import com.talnetec.ixvaren.model.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CtrBiz extends BaseBiz {

    private static final String MODULE_CTR = "RollCallApi";// 点名所用到的分类

    public CtrBiz() {
    }

    // 获取课程列表
    public static List<BaseModel> retrieveCourses(String code)
            throws BizFailure, ZYException {

        // The current user's code is sent together with type student_course, and the answer is
        // read as a Node whose struct list holds one entry per course.
        JsonElement jsonElement = request(MODULE_CTR, "select_course", "code",
                App.getCurrentUser().getCode(), "type", "student_course");
        Gson gSon = new GsonBuilder().create();

        // 解析数据
        List<Struct> school = gSon.fromJson(jsonElement, Node.class)
                .getStructList();
        List<Course> courses = new ArrayList<Course>();
        Course course;
        // Each Struct becomes one Course, with the struct's jid used as the course id.
        for (int i = 0; i < school.size(); i++) {
            course = new Course();
            Struct groupTemp = school.get(i);
            // 设置id
            course.setId(groupTemp.getJid());
            String errname = groupTemp.getName();

            // Type 0 means the name packs subject, weekday and period together, so it is cut apart
            // below; any other type keeps the name whole.
            course.setType(groupTemp.getCourseType());// 获取时间种类，数字

            if (course.getType() == 0) {// "name":"通信原理/周一 /节3 [01-18]"
                // For the example in the comment above, splitting on / gives the subject, the day
                // part "周一 " with its trailing space, and "节3 [01-18]". A name with fewer than
                // three parts makes the index reads below throw ArrayIndexOutOfBoundsException.
                String[] errns = errname.split("/");
                course.setName(errns[0]);
                // The description below starts at subject length plus 5, which skips both slashes
                // and a three-character day part, and it drops the last character. For the example
                // that is 4 + 5 = 9, giving "节3 [01-18". If the third part has no digit right
                // after its first character, Integer.valueOf gets an empty string and throws
                // NumberFormatException.
                course.setDayOfWeek(errns[1]);
                // The run of digits from the second character of the third part is read as the
                // period.
                course.setLesson(Integer.valueOf(errns[2].substring(1).split("\\D")[0]));
                // 将剩下的描述也存入
                course.setCourseDesc(errname.substring(course.getName().length()
                        + 5, errname.length() - 1));
                // Weeks are copied only for type 0, so other course types carry just id, type and
                // name.
                course.setWeeks(groupTemp.getWeeks());
            } else {
                course.setName(groupTemp.getName());
            }

            courses.add(course);

        }

        // 对数据进行排序
        Collections.sort(courses);

        // Course must be Comparable for the sort above, and its own compareTo decides the order.
        // The sorted items are then copied into a List<BaseModel>, since a List<Course> cannot be
        // returned as that type.
        List<BaseModel> retCourses = new ArrayList<BaseModel>();
        retCourses.addAll(courses);

        return retCourses;
    }

    // 获取随机点名的学生列表
    public static List<BaseModel> retrieveRandomCtrStudents(String courseId,
            int courseType, int count) throws BizFailure, ZYException {
        List<BaseModel> students = new ArrayList<BaseModel>();

        // Course id, requested count, course type and the current user's code are sent, and the
        // answer is decoded as a list of StructUser.
        JsonElement jsonElement = request(MODULE_CTR, "select_student",
                "course_id", courseId, "count", count,
                "course_type", courseType, "code", App.getCurrentUser()
                        .getCode());

        Gson gSon = new GsonBuilder().create();

        // 解析数据
        List<StructUser> struct = gSon.fromJson(jsonElement,
                new TypeToken<List<StructUser>>() {
                }.getType());

        Student student;
        String jid;
        // The id is the part of the jid before "@", so "1024@host" becomes "1024". A jid without
        // "@" is used whole, and the status is copied as is.
        for (StructUser structUser : struct) {
            student = new Student();

            student.setName(structUser.getName());
            jid = structUser.getJid();
            if (jid.indexOf("@") != -1) {
                student.setId(structUser.getJid().split("@")[0]);
            } else {
                student.setId(jid);
            }
            student.setStatus(structUser.getStatus());

            students.add(student);

        }

        return students;

    }

    // 提交随机点名结果
    public static void commitRandomCtrResult(String courseId, String ctrResult)
            throws BizFailure, ZYException {
        // ctrResult is passed through untouched as the stu parameter, so its format is set by the
        // caller.
        request(MODULE_CTR, "call_roll", "course_id", courseId, "stu",
                ctrResult, "call_type", "0");// 0是普通点名，1是自动点名，2是nfc点名
    }

    // 提交自动点名结果
    public static void commitAutoCtrResult(String courseId, String ctrResult)
            throws BizFailure, ZYException {
        request(MODULE_CTR, "call_roll", "course_id", courseId, "stu",
                ctrResult, "call_type", "1");
    }

    public static void commitNfcCtrResult(String courseId, String ctrResult)
            throws BizFailure, ZYException {
        // The three commit methods send the same call_roll request and differ only in call_type.
        request(MODULE_CTR, "call_roll", "course_id", courseId, "stu",
                ctrResult, "call_type", "2");
    }

    // 创建自动点名
    public static int createAutoCtr(String classId, double longitude,
            double latitude) throws BizFailure, ZYException {

        // The coordinates go as doubles, and the whole response is read as one int.
        JsonElement jsonElement = request(MODULE_CTR,
                "create_auto_registration", "class_id", classId, "longitude",
                longitude, "latitude", latitude);

        return jsonElement.getAsInt();
    }

    public static AutoCtrInfo updateAutoCtrInfo(int callListId)// 获取自动点名的学生的登记状况等信息
            throws BizFailure, ZYException {
        // Reads the totals and registration counts for the call list into an AutoCtrInfo.
        JsonElement jsonElement = request(MODULE_CTR, "total_and_reg_count",
                "call_list_id", callListId);

        Gson gson = new GsonBuilder().create();

        AutoCtrInfo autoCtrInfo = gson.fromJson(jsonElement, AutoCtrInfo.class);

        return autoCtrInfo;
    }

    // 结束自动点名并获取未签到的同学列表
    public static ArrayList<Student> finishAutoCtrAndGetAbsentStudents(
            int callListId) throws BizFailure, ZYException {

        // Sends a single read_unreg_students request and returns the students it lists.
        JsonElement jsonElement = request(MODULE_CTR, "read_unreg_students",

                "call_list_id", callListId);

        Gson gson = new Gson();
        // Gson builds an ArrayList for a List type, which lets the result be held as
        // ArrayList<Student>.
        ArrayList<Student> absentStudents = gson.fromJson(jsonElement,
                new TypeToken<List<Student>>() {
                }.getType());

        return absentStudents;
    }

    // 取消创建自动点名
    public static void cancelAutoCtr(int callListId) throws BizFailure,
            ZYException {

        request(MODULE_CTR, "delete_reg_call_list", "call_list_id", callListId);
    }

    // 特批一个自动点名的学生缺勤
    public static void forgiveOne(int studentId, int callListId)
            throws BizFailure, ZYException {

        // Same auto_registration call that sign(int, int, String) makes, but without isTeacher and
        // mid.
        request(MODULE_CTR, "auto_registration", "student_id", studentId,
                "call_list_id", callListId);
    }

    // 特批所有自动点名的学生缺勤
    public static void forgive(String students, int callListId)
            throws BizFailure, ZYException {
        // All student ids travel in one string, with the format set by the caller.
        request(MODULE_CTR, "forgive", "student_ids", students, "call_list_id",
                callListId);
    }

    // 取消特批的缺勤记录
    public static void unForgive(int callListId, String studentId,
            int callResult) throws BizFailure, ZYException {
        // callResult is sent under the name type.
        request(MODULE_CTR, "delete_call_detail", "call_list_id", callListId,
                "student_id", studentId, "type", callResult);
    }

    // 进行签到
    public static void sign(int uid, int callListId, String mid)
            throws BizFailure, ZYException {
        // Adds isTeacher false and the mid value to the auto_registration call, which forgiveOne
        // sends without them.
        request(MODULE_CTR, "auto_registration", "student_id", uid,
                "call_list_id", callListId, "isTeacher", false, "mid", mid);
    }

    // 像服务端请求学生当前签到信息获取设置信息
    public static SignInfo getSignInfo(int uid) throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_CTR,
                "read_reg_call_list_waiting_for_student", "student_id", uid);

        Gson gson = new Gson();// 这个东西不需要额外的配置

        SignInfo signInfo = gson.fromJson(jsonElement, SignInfo.class);

        return signInfo;

    }

    // 获取当前老师未结束的自动点名
    public static AutoCtrInfo getUnfinishedAutoCtr(int teacherId)
            throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_CTR, "read_unfinished_call_list"
                , "teacher_id", teacherId);

        Gson gson = new Gson();// 这个东西不需要额外的配置
        return gson.fromJson(jsonElement, AutoCtrInfo.class);
    }

    // 获取课程信息列表
    public static CtrData getCtrData(String teacherId) throws BizFailure,
            ZYException {

        // Same select_course call as retrieveCourses, but keyed by teacher_id and decoded as one
        // CtrData.
        JsonElement jsonElement = request(MODULE_CTR, "select_course",
                "teacher_id", teacherId);

        Gson gson = new Gson();
        CtrData data = gson.fromJson(jsonElement, CtrData.class);

        return data;
    }

    // 根据选择的课程 获取该课程曾经点名的历史
    public static List<BaseModel> getCtrHistory(String courseId, int courseType)
            throws BizFailure, ZYException {

        JsonElement jsonElement = request(MODULE_CTR, "select_roll_call",
                "course_id", courseId, "course_type", courseType);

        Gson gson = new Gson();
        // fromJson's return type is inferred from the target, so the CtrHistory objects come back
        // as List<BaseModel> without being copied.
        List<BaseModel> ctrHistorys = gson.fromJson(jsonElement,
                new TypeToken<List<CtrHistory>>() {
                }.getType());

        return ctrHistorys;
    }

    // 获取历史点名的详情信息
    public static List<BaseModel> getCtrHistoryDetail(String courseId,
            long callTime, int courseType) throws BizFailure, ZYException {

        // A past roll call is picked by course id plus callTime, with the current user's code and
        // the course type added.
        JsonElement jsonElement = request(MODULE_CTR, "roll_call_detail",
                "course_id", courseId, "call_time", callTime, "code",
                App.getCurrentUser().getCode(), "course_type", courseType);

        Gson gson = new Gson();
        List<BaseModel> students = gson.fromJson(jsonElement,
                new TypeToken<List<Student>>() {
                }.getType());

        return students;
    }

    // 修改指定历史点名某个学生的点名状态
    public static void updateOneCtrHistoryStatus(String courseId, long callTime,
            String stuId, int callResult, int callType, String stuName)
            throws BizFailure, ZYException {
        // The record is picked by course id, callTime and stu_id, and the new callResult and
        // callType are written along with stuName.
        request(MODULE_CTR, "update_roll_call", "course_id", courseId,
                "call_time", callTime, "stu_id", stuId, "call_result",
                callResult, "call_type", callType, "stu_name", stuName);
    }

    // 删除一条点名历史
    public static void deleteOneHistory(String courseId, long callTime)
            throws BizFailure, ZYException {

        // A history entry is identified only by course id and call time.
        request(MODULE_CTR, "delete_roll_call", "course_id", courseId,
                "call_time", callTime);
    }

    // 向服务器提交老师/学生的手机的mac地址
    public static void addMacAddress(String userId, String macAddress)
            throws BizFailure, ZYException {
        // 过滤掉mac地址的":"
        macAddress = macAddress.replace(":", "");

        // After the colons are removed, "AA:BB:CC:DD:EE:FF" is sent as "AABBCCDDEEFF".
        request(MODULE_CTR, "get_mac", "user_id", userId, "mac", macAddress);
    }

    // 自动点名 拉取接口
    public static List<BaseModel> autoCtr(String courseId) throws BizFailure,
            ZYException {
        JsonElement jsonElement = request(MODULE_CTR, "auto_call_roll",
                "course_id", courseId);
        Gson gson = new Gson();// 这个东西不需要额外的配置

        List<Student> students = gson.fromJson(jsonElement,
                new TypeToken<List<Student>>() {
                }.getType());

        // Students are copied into a List<BaseModel> because generic lists are invariant.
        List<BaseModel> stus = new ArrayList<BaseModel>();

        stus.addAll(students);

        return stus;

    }

    public static int autoCtr1(String courseId, int seconds)
            throws BizFailure, ZYException {

        // seconds is sent as the second parameter, and the response is read as one int.
        JsonElement jsonElement = request(MODULE_CTR, "startSignIn",
                "course_id", courseId,"second",seconds);

        return jsonElement.getAsInt();
    }

    // 学生签到
    public static void sign() throws BizFailure,
            ZYException {
        // Only the module and method names are passed, with no parameters.
        request(MODULE_CTR, "studentSignIn");
    }

    public static List<BaseModel> getAutoCtrResult(String courseId)
            throws BizFailure, ZYException {

        JsonElement jsonElement = request(MODULE_CTR, "getSignInResult",
                "course_id", courseId);

        Gson gson = new Gson();// 这个东西不需要额外的配置
        List<Student> students = gson.fromJson(jsonElement,
                new TypeToken<List<Student>>() {
                }.getType());

        // The decoded students are copied into a List<BaseModel> for the caller.
        List<BaseModel> baseModelStudents = new ArrayList<BaseModel>();
        baseModelStudents.addAll(students);

        return baseModelStudents;
    }

}
