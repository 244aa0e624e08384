// Stand-in of the dcm4chee archive UI (stubs/dcm4chee): the study list controller with the two
// lines that Dcm4cheePatcher puts the DALVELIA viewer functions before.
myApp.controller('StudyListCtrl', function ($scope, $window) {
    $scope.aet = 'DCM4CHEE';
    $scope.viewInstance = function (inst) {
        $window.open(wadoURL() + '&objectUID=' + inst.attrs['00080018'].Value[0]);
    };
    function wadoURL() {
        return '../wado/' + $scope.aet + '?requestType=WADO';
    }
});
