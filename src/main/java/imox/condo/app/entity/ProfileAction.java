/*
 * Plain holder of six boolean flags named for follow, join and request states, with a getter and
 * setter for each and no logic that ties the flags together.
 */
package imox.condo.app.entity;

public class ProfileAction {
        private boolean followRequest = false;
        private boolean joinRequest = false;
        private boolean follow = false;
        private boolean join = false;
        /**
         * associate and jointo have no initializer but still start false, the Java default for
         * boolean fields, the same value the four flags above set explicitly.
         */
        private boolean associate;
        private boolean jointo;

        public boolean isFollowRequest() {
                return followRequest;
        }

        public void setFollowRequest(boolean followRequest) {
                this.followRequest = followRequest;
        }

        public boolean isJoinRequest() {
                return joinRequest;
        }

        public void setJoinRequest(boolean joinRequest) {
                this.joinRequest = joinRequest;
        }

        public boolean isFollow() {
                return follow;
        }

        public void setFollow(boolean follow) {
                this.follow = follow;
        }

        public boolean isJoin() {
                return join;
        }

        public void setJoin(boolean join) {
                this.join = join;
        }

        public boolean isAssociate() {
                return associate;
        }

        public void setAssociate(boolean associate) {
                this.associate = associate;
        }

        public boolean isJointo() {
                return jointo;
        }

        public void setJointo(boolean isjointo) {
                this.jointo = isjointo;
        }
}
