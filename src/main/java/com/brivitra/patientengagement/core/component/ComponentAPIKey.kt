package com.brivitra.patientengagement.core.component

/**
 * The keys that component API objects are registered under in [ComponentAPIProvider]. Each key
 * names one component; the object registered under it implements that component's API interface.
 */
enum class ComponentAPIKey {
    Application,
    Authentication,
    CareTeam,
    Checklist,
    ContinuingCare,
    DeepLinkManager,
    Education,
    FriendsAndFamily,
    HappeningSoon,
    HappyTogether,
    HappyTogetherOrgPopup,
    HomePage,
    InfectionControl,
    Medications,
    MedicationsBridging,
    Messages,
    MyChartNow,
    MyChartRef,
    MyDocuments,
    NativeMessages,
    Onboarding,
    PersistentStorage,
    ProblemList,
    Questionnaires,
    Requests,
    TestResults,
    ToDo,
    Visits,
    WebUploadBridging,
    WorkflowStep,
}
